package com.mivotor.fcsdk.android.phone;

/**
 * A capture resolution a camera supports, with the frame rate recommended for it.
 */
public interface PhoneVideoCaptureSetting {

    PhoneVideoCaptureResolution getResolution();

    int getFrameRate();
}
