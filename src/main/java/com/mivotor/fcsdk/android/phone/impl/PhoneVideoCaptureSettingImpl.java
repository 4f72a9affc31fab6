/*
 * Pairs a supported camera resolution with a frame rate, both fixed at construction. The pair is
 * exposed through the PhoneVideoCaptureSetting interface.
 */
package com.mivotor.fcsdk.android.phone.impl;

import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureSetting;

/**
 * A capture resolution a camera supports, with its recommended frame rate.
 */
class PhoneVideoCaptureSettingImpl implements PhoneVideoCaptureSetting {
    private final PhoneVideoCaptureResolution mResolution;
    private final int mFrameRate;

    PhoneVideoCaptureSettingImpl(PhoneVideoCaptureResolution resolution, int frameRate) {
        mResolution = resolution;
        mFrameRate = frameRate;
    }

    @Override
    public PhoneVideoCaptureResolution getResolution() {
        // Returns the same object given to the constructor.
        return mResolution;
    }
}
