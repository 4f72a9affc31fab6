/*
 * Tests call serveBoundServices before they build an activity, so each bind the app makes during
 * start-up already finds its service. await then drives the app by idling the main looper and
 * passing queued start and stop requests to those same service objects. The static map is the
 * state shared between serving and running commands; serveBoundServices empties it and makes fresh
 * services, so one test's services never reach the next. startAssistServer writes preferences, so
 * it must run before UCFactory reads the Assist settings.
 */
package com.jaltatia.aic.csportal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.jaltatia.aic.csportal.service.CSPortalChatService;
import com.jaltatia.aic.csportal.ui.Item;
import com.mivotor.assist.sdk.core.AssistService;
import com.octo.android.robospice.UncachedSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import assistserver.AssistServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android that Robolectric leaves out: it creates the services that the app
 * binds, so that a bind reaches the real service, and hands the services the app starts and stops
 * their onStartCommand and onDestroy. Also what the app's tests share: the Assist stand-in, waiting
 * while the app runs, and a click on the home grid.
 */
public final class AndroidHost {

    /**
     * Keyed by class name, which is what the component of a started or stopped intent carries.
     */
    private static final Map<String, Service> served = new HashMap<>();

    private AndroidHost() {}

    public static void serveBoundServices() {
        served.clear();
        serve(UncachedSpiceService.class);
        serve(CSPortalChatService.class);
        serve(AssistService.class);
    }

    /**
     * Passes on the startService and stopService calls made since the last call to the services
     * served; call it from the main thread, as Android would.
     */
    public static void runServiceCommands() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService consumes each intent it returns, so each request is passed on once
        // and the loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = served.get(intent.getComponent().getClassName());
            // Intents for services that are not served are consumed and dropped; a served one gets
            // onStartCommand with no flags and start ID 1 every time.
            if (service != null)
                service.onStartCommand(intent, 0, 1);
        }
        // Stops run after all starts, so a service both started and stopped since the last call
        // ends up destroyed.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            Service service = served.get(intent.getComponent().getClassName());
            if (service != null)
                service.onDestroy();
        }
    }

    /**
     * Starts the Assist stand-in with these agents on a free loopback port and points the settings
     * assist-host and assist-port at it. The host has no camera, so Robolectric's shadow gives the
     * call's video a front one (preview sizes 320x240, 640x480).
     */
    public static AssistServer startAssistServer(String... agents) throws Exception {
        AssistServer server = new AssistServer(0, agents).start();
        // commit writes synchronously, so the settings are in place for the next read;
        // assist-secure stays unset, which means ws.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("assist-host", "127.0.0.1")
                .putString("assist-port", String.valueOf(server.getPort())).commit();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        return server;
    }

    /** Runs the main looper and the service commands until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 20000);
    }

    public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // Checked before each round, so a condition that already holds returns at once without
            // running the looper; the timeout fails the test with the message timed out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the main looper's clock by 20 ms, passes on service commands,
            // then sleeps 20 ms of real time so work on other threads can progress.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            runServiceCommands();
            Thread.sleep(20);
        }
    }

    /** Clicks the home grid's item of that title, if it has one. */
    public static void clickGrid(Activity activity, String title) {
        GridView grid = (GridView) activity.findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Every item with the title is clicked, not only the first; the view passed is null
            // and the id equals the position.
            if (((Item) grid.getAdapter().getItem(i)).getTitle().equals(title))
                grid.performItemClick(null, i, i);
        }
    }

    private static void serve(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        // create runs onCreate, so onBind below is called on a service that has already been
        // created.
        Service service = Robolectric.buildService(serviceClass).create().get();
        served.put(serviceClass.getName(), service);
        // Per intent: the default binding would serve every bind with the last service set.
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
