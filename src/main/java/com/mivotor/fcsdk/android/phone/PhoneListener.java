package com.mivotor.fcsdk.android.phone;

/**
 * Phone-wide events.
 */
public interface PhoneListener {

    /**
     * A remote party is calling; answer with {@link Call#answer(boolean, boolean)}.
     */
    void onIncomingCall(Call call);

    /**
     * The local media stream (camera and microphone) has been created or released.
     */
    void onLocalMediaStream();
}
