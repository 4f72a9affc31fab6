/*
 * Exposes only a resolution; Phone.getRecommendedCaptureSettings returns a list of these.
 */
package com.mivotor.fcsdk.android.phone;

/**
 * A capture resolution a camera supports.
 */
public interface PhoneVideoCaptureSetting {

    PhoneVideoCaptureResolution getResolution();
}
