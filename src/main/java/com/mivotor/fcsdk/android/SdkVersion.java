/*
 * Holds the SDK version string as a single compile-time constant.
 */
package com.mivotor.fcsdk.android;

public interface SdkVersion {
    /**
     * Interface fields are implicitly public static final, so implementing classes inherit this
     * constant.
     */
    final String SDK_VERSION_NUMBER = "2.1.31.1.9";
}
