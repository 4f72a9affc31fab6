/*
 * Runs at most one support session at a time and follows the app's activities for as long as the
 * object lives. startSupport creates the listener wrapper. It then either starts the session at
 * once, when the config carries a session token, or first fetches a token over HTTP on a worker
 * thread and posts startSession back to the main looper. startSession builds the overlay manager
 * before the call component. startScreenSharing later creates the AED manager, whose onOpened
 * callback begins the sharing. stopAssist dismisses the overlays, cleans up the call and closes
 * sharing, then clears the session fields so another startSupport can run; the activity tracker
 * stays registered until terminate.
 */
package com.mivotor.assist.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.mivotor.assist.sdk.aed.AssistAEDListener;
import com.mivotor.assist.sdk.aed.impl.AssistAEDManager;
import com.mivotor.assist.sdk.call.CallComponent;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistConfigImpl;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.window.SharedWindowController;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The SDK's object for the app process. It tracks the app's activities, and runs a support
 * session: a session token from the Assist server when the config has none, the overlays, the
 * call to the agent, and once the call is established the AED connection, whose screen sharing
 * starts when the agent's screen-share window has opened.
 */
public class AssistCoreImpl implements AssistCore, AssistAEDListener {

    private static final String TAG = AssistCoreImpl.class.getSimpleName();

    private final Application application;
    private final WindowManager windowManager;
    /**
     * Handler on the main looper; the worker thread in startSupport and every failSession call use
     * it to move work onto the UI thread, where the overlays and the call are created.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so the lifecycle callbacks can iterate while listeners are added from another
     * thread; stopAssist empties it at the end of each session.
     */
    private final List<AssistInternalListener> internalListeners = new CopyOnWriteArrayList<>();

    /**
     * Last resumed activity; nothing clears it on pause or stop, so it still names an activity
     * after the app is left.
     */
    private volatile Activity currentActivity;
    /**
     * Number of activities between onStart and onStop; above zero means some activity is started.
     */
    private volatile int startedActivities;
    /**
     * Set only when the last started activity stops for real; the next first start uses it to tell
     * a return to the app from the first launch.
     */
    private boolean applicationLeft;
    /**
     * True only while stopAssist runs, so isApplicationStopping reports teardown and a nested
     * stopAssist returns at once.
     */
    private volatile boolean stopping;

    private AssistListenerWrapper listenerWrapper;
    private volatile AssistOverlayManager overlayManager;
    private CallComponent callComponent;
    private volatile AssistAEDManager aedManager;
    /**
     * Set by startSupport and cleared only at the end of a completed stopAssist; it blocks a
     * second session and makes stopAssist a no-op when no session runs.
     */
    private boolean sessionActive;

    /**
     * Keeps the last resumed activity and counts the started ones, so that the SDK's parts hear
     * when the app is left, returned to, or shows another activity. An activity stopped to be
     * recreated (rotation) does not leave the app.
     */
    private final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Resuming the same activity again, for example after a dialog closes, is not a
            // change, so listeners hear only of a different activity.
            if (activity != currentActivity) {
                currentActivity = activity;
                for (AssistInternalListener listener : internalListeners) {
                    listener.onActivityChanged(activity);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment: the test sees the count before this start, so only the first start
            // after the app was left shows the overlays again; on first launch applicationLeft is
            // false and nothing fires.
            if (startedActivities++ == 0 && applicationLeft) {
                applicationLeft = false;
                if (overlayManager != null) {
                    overlayManager.showOverlays();
                }
                for (AssistInternalListener listener : internalListeners) {
                    listener.onApplicationReturned();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Pre-decrement: the count after this stop. Example: A starts B (count 1 to 2), then A
            // stops (1); pressing home stops B (0) and the app is left. On a rotation the count
            // falls to 0 with isChangingConfigurations true, and it rises again with
            // applicationLeft false, so neither branch fires.
            if (--startedActivities == 0 && !activity.isChangingConfigurations()) {
                applicationLeft = true;
                if (overlayManager != null) {
                    overlayManager.hideOverlays();
                }
                for (AssistInternalListener listener : internalListeners) {
                    listener.onApplicationLeft();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public AssistCoreImpl(Application application) {
        this.application = application;
        this.windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        // Registered for the life of this object rather than per session, so activity tracking is
        // already current when startSupport runs.
        application.registerActivityLifecycleCallbacks(activityTracker);
    }

    @Override
    public void startSupport(final AssistConfig config, AssistListener listener) {
        // A second call while a session runs is only logged, and its listener and config are never
        // used.
        if (sessionActive) {
            Log.w(TAG, "startSupport() - a support session is already running");
            return;
        }
        sessionActive = true;
        // A new wrapper per session, so its one-outcome rule starts afresh.
        listenerWrapper = new AssistListenerWrapper(listener, config.getErrorListener());
        // A token already in the config skips the server request, and the session starts on the
        // calling thread.
        if (config.getSessionToken() != null) {
            startSession(config);
            return;
        }
        // The Assist server hands out the session; it is asked off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network call that writes the token and correlation id into the
                    // config. A config of another class throws a ClassCastException here, which
                    // the catch below turns into a failed session.
                    requestConsumerSession((AssistConfigImpl) config);
                    // startSession creates windows and views, so it is posted back to the main
                    // looper.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startSession(config);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "No session from " + config.getAssistConsumerUrl(), e);
                    // failSession runs stopAssist before reporting, which resets sessionActive so
                    // support can be started again.
                    failSession(AssistErrorListener.AssistError.CALL_SESSION_NOT_STARTED,
                            "No session from the Assist server: " + e.getMessage());
                }
            }
        }, "Assist consumer session").start();
    }

    /**
     * POSTs to the consumer URL; the answer is {"sessionToken":"..","correlationId":".."}.
     */
    private void requestConsumerSession(AssistConfigImpl config) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(config.getAssistConsumerUrl()).openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            // A trust manager from the config replaces the default certificate check for this
            // connection only; without one, the default socket factory is kept.
            if (config.getTrustManager() != null) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] {config.getTrustManager()}, null);
                https.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            if (config.getHostnameVerifier() != null) {
                https.setHostnameVerifier(config.getHostnameVerifier());
            }
        }
        // No body is written; getInputStream sends the request, and an HTTP error status throws an
        // IOException there.
        connection.setRequestMethod("POST");
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            // A body that does not parse to a JSON object throws here or on the next line, and the
            // caller reports the session as not started.
            JSONObject session = (JSONObject) JSONValue.parse(reader);
            config.setSessionToken((String) session.get("sessionToken"));
            // A correlation id already set in the config is kept in place of the server's.
            if (config.getCorrelationId() == null) {
                config.setCorrelationId((String) session.get("correlationId"));
            }
        } finally {
            // The try-with-resources closes the reader first; the connection is then dropped
            // whether or not parsing succeeded.
            connection.disconnect();
        }
    }

    /**
     * Always posts, so callers on the worker thread and on the UI thread inside startSession
     * behave alike. The report follows stopAssist, so the app hears of the error with the session
     * already torn down.
     */
    private void failSession(final AssistErrorListener.AssistError error, final String message) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                stopAssist();
                listenerWrapper.onSupportError(error, message);
            }
        });
    }

    /**
     * On the UI thread: the overlays first (the call's video overlay and the screen sharing draw
     * on them), then the call.
     */
    private void startSession(AssistConfig config) {
        // A random UUID is used when neither the config nor the server gave an id;
        // startScreenSharing later passes this id to the AED connection.
        if (config.getCorrelationId() == null) {
            ((AssistConfigImpl) config).setCorrelationId(UUID.randomUUID().toString());
        }
        Point screenSize = new Point();
        // The display size is read once per session and fixed in the overlay manager.
        windowManager.getDefaultDisplay().getSize(screenSize);
        overlayManager = new AssistOverlayManager(application, screenSize);
        overlayManager.init();
        overlayManager.showOverlays();

        // A constructor failure ends the session through failSession, which dismisses the overlays
        // just shown.
        try {
            callComponent = new CallComponent(application, this);
        } catch (RuntimeException e) {
            failSession(AssistErrorListener.AssistError.CALL_ERROR, e.getMessage());
            return;
        }
        // Registered only once construction has succeeded, so the failure path has nothing to
        // unregister; stopAssist unregisters it.
        application.registerActivityLifecycleCallbacks(callComponent);
        callComponent.startCall(config, overlayManager, listenerWrapper);
    }

    @Override
    public void startScreenSharing(AssistConfig config, List<SharedWindowController> sharedWindows) {
        // This object is passed twice, as it is both the core and the AED listener, so the
        // manager's callbacks, onOpened among them, come back here.
        aedManager = new AssistAEDManager(this, this, config);
        aedManager.connect(config.getCorrelationId(), sharedWindows);
    }

    /**
     * The screen-share window has opened: the service's heartbeat can now send the screen.
     */
    @Override
    public void onOpened() {
        // Read once into a local because stopAssist may clear the field; hasScreenSharing keeps a
        // repeated open from starting a second share.
        AssistAEDManager manager = aedManager;
        if (manager != null && !manager.hasScreenSharing()) {
            manager.startScreenSharing();
        }
    }

    @Override
    public void onAssistMessage(byte[] message) {
    }

    @Override
    public synchronized void stopAssist() {
        // Returns when no session runs, or when this same thread is already inside stopAssist:
        // synchronized lets that thread re-enter, for example from a cleanup step that stops the
        // session again.
        if (!sessionActive || stopping) {
            return;
        }
        stopping = true;
        try {
            if (overlayManager != null) {
                overlayManager.dismissOverlays();
            }
            if (callComponent != null) {
                callComponent.cleanup();
                application.unregisterActivityLifecycleCallbacks(callComponent);
            }
            AssistAEDManager manager = aedManager;
            if (manager != null) {
                // Sharing is stopped before the connection that carries it is closed.
                if (manager.hasScreenSharing()) {
                    manager.stopScreenSharing();
                }
                if (manager.hasConnection()) {
                    manager.closeConnection();
                }
            }
            // Listeners added during this session are dropped, so they hear nothing from the next
            // one.
            internalListeners.clear();
            overlayManager = null;
            callComponent = null;
            aedManager = null;
            sessionActive = false;
        } finally {
            // Reset in finally so that a throwing cleanup step does not leave
            // isApplicationStopping true; sessionActive then stays true, and a later stopAssist
            // runs the teardown again.
            stopping = false;
        }
    }

    @Override
    public void endSupport() {
        stopAssist();
        // Reports endedLocally as true; the wrapper then ignores the end that the call reports
        // afterwards.
        listenerWrapper.onSupportEnded(true);
    }

    @Override
    public void terminate() {
        stopAssist();
        // After this, currentActivity and the started count stop updating.
        application.unregisterActivityLifecycleCallbacks(activityTracker);
    }

    @Override
    public void addInternalListener(AssistInternalListener listener) {
        internalListeners.add(listener);
    }

    @Override
    public Context getApplicationContext() {
        return application;
    }

    @Override
    public Class<? extends Service> getAssistServiceClass() {
        return AssistService.class;
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public AssistOverlayManager getOverlayManager() {
        return overlayManager;
    }

    @Override
    public WindowManager getWindowManager() {
        return windowManager;
    }

    @Override
    public boolean isApplicationActive() {
        // Briefly false during a rotation, between the old activity's stop and the new one's
        // start.
        return startedActivities > 0;
    }

    @Override
    public boolean isApplicationStopping() {
        return stopping;
    }
}
