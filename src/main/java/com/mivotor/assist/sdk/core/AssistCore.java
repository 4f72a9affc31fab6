/*
 * Per-process entry point for support sessions. startSupport begins a call, startScreenSharing
 * follows once the call is established, and stopAssist, endSupport or terminate end the session.
 * It also exposes process-wide state the SDK's parts need: the application context, the current
 * activity, the window manager and the overlay manager. endSupport differs from stopAssist by also
 * telling the app's listener, and terminate also stops tracking activities.
 */
package com.mivotor.assist.sdk.core;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.WindowManager;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.window.SharedWindowController;

import java.util.List;

/**
 * The SDK's object for one app process: it starts and ends support sessions and tells the SDK's
 * parts which activity is showing and whether the app is in the foreground.
 */
public interface AssistCore {

    /**
     * Starts a support session: a call to the agent, then co-browsing once the call is
     * established. The listener (may be null) hears when the session ends or fails.
     */
    void startSupport(AssistConfig config, AssistListener listener);

    Context getApplicationContext();

    Class<? extends Service> getAssistServiceClass();

    /**
     * The activity last resumed; kept while the app is in the background.
     */
    Activity getCurrentActivity();

    /**
     * Null outside a session.
     */
    AssistOverlayManager getOverlayManager();

    WindowManager getWindowManager();

    /**
     * True while an activity of the app is started.
     */
    boolean isApplicationActive();

    /**
     * True while the session is being stopped.
     */
    boolean isApplicationStopping();

    /**
     * Connects to the agent's topic; called once the call is established.
     */
    void startScreenSharing(AssistConfig config, List<SharedWindowController> sharedWindows);

    /**
     * Stops the overlays, the call and the co-browsing; does nothing when nothing runs.
     */
    void stopAssist();

    /**
     * The user ends support: stops everything and tells the app's listener.
     */
    void endSupport();

    /**
     * Registers a listener for the SDK's own components, kept apart from the AssistListener passed
     * to startSupport.
     */
    void addInternalListener(AssistInternalListener listener);

    /**
     * Stops any session and stops tracking the activities; the app is going.
     */
    void terminate();
}
