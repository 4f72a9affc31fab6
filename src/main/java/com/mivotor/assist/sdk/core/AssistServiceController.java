/*
 * Defines how the SDK starts, stops and signals the background screen-data service, including
 * forced refreshes and registering extra messengers.
 */
package com.mivotor.assist.sdk.core;

import android.os.Messenger;

public interface AssistServiceController {
    public interface OnServiceStartedListener { void onServiceStarted(); }
    
    void startService(Messenger messenger, OnServiceStartedListener listener);
    
    void startService(OnServiceStartedListener listener);
    
    void stopService();
    
    void forceRefreshScreenData();
    
    void addMessenger(Messenger messenger);
}
