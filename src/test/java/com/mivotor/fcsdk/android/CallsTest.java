/*
 * Exercises the call layer directly: each test creates a UC session with UCFactory against the
 * server's gateway, starts it and, through dial, places a call with createCall. Every listener is
 * a recorder proxy that turns callbacks into strings in one shared list. The await method polls
 * that list for an exact string while the app runs, so events are checked only by name and by
 * their enum and number arguments. The gateway's per-call flags show what reached it. The retry
 * test stops the server and starts a new one on the same port.
 */
package com.mivotor.fcsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;
import android.hardware.Camera;

import com.jaltatia.aic.csportal.AndroidHost;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;
import com.mivotor.fcsdk.android.phone.impl.VideoSurfaceImpl;
import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCFactory;
import com.mivotor.fcsdk.android.uc.UCListener;

import assistserver.AssistServer;
import assistserver.GatewayEndpoint;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Calls to an agent through UCFactory's session, against the stand-in gateway and the stand-in
 * media engine.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static final String AGENT = "agent1";

    /**
     * Copy-on-write, so listener callbacks can add to the list while the test thread reads and
     * streams it.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private GatewayEndpoint gateway;
    private AssistServer server;
    private String sessionKey;
    /**
     * Kept so stop() can end whatever session a test started; stays null if no test created one.
     */
    private UC uc;

    @Before
    public void startGateway() throws Exception {
        server = AndroidHost.startAssistServer(AGENT);
        gateway = server.getGateway();
        sessionKey = server.newSessionToken();
    }

    @After
    public void stop() throws Exception {
        if (uc != null) {
            uc.stopSession();
        }
        server.stop();
    }

    @Test
    public void callReachesInCallWithRemoteVideoAndHangsUpAtTheGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Call call = dial(AGENT, true);
        // The video view is set after dialling, with a 480 x 800 size; its events go into the same
        // list.
        call.setVideoView(new VideoSurfaceImpl(app, new Point(480, 800), recorder(VideoSurfaceListener.class)));
        await("onStatusChanged IN_CALL");
        await("onFrameSizeChanged 640 480 REMOTE");
        await("onSurfaceRenderingStarted");
        assertTrue(gateway.callTo(AGENT).established);

        call.end();
        AndroidHost.await(() -> gateway.callTo(AGENT).ended);
        // Checked right after the gateway shows the end: the local end must not have been reported
        // as an ENDED status.
        assertFalse(events.contains("onStatusChanged ENDED"));
    }

    @Test
    public void holdResumeAndDigitsReachTheGatewayAndTheAgentHolds() throws Exception {
        Call call = dial(AGENT, true);
        await("onStatusChanged IN_CALL");
        // Looked up once, so the same gateway call's flags are polled each time.
        GatewayEndpoint.GatewayCall atGateway = gateway.callTo(AGENT);
        call.hold();
        AndroidHost.await(() -> atGateway.heldByConsumer);
        call.resume();
        AndroidHost.await(() -> !atGateway.heldByConsumer);
        // "1#" must reach the gateway as typed and in order.
        call.playDTMFCode("1#", false);
        AndroidHost.await(() -> atGateway.dtmf.toString().equals("1#"));

        // A hold from the gateway's side must be reported as onRemoteHeld and leave the call held.
        gateway.holdCall(AGENT, true);
        await("onRemoteHeld");
        assertTrue(call.isHeld());
    }

    @Test
    @Config(shadows = BusyBackCamera.class)
    public void videoCallReachesInCallWhileTheBackCameraIsBusy() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces back and camera 1 faces front. BusyBackCamera makes opening camera 0
        // throw, so the video call must reach IN_CALL without it.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        dial(AGENT, true);
        await("onStatusChanged IN_CALL");
    }

    @Test
    public void audioCallReachesInCallOnADeviceWithoutACamera() throws Exception {
        // With no cameras at all, an audio-only call must still reach IN_CALL.
        ShadowCamera.clearCameraInfo();
        dial(AGENT, false);
        await("onStatusChanged IN_CALL");
    }

    @Test
    public void sessionStartedWhileTheNetworkIsUnreachableIsNotStartedAndStops() throws Exception {
        // Unlike dial, this test never sets the network reachable, so the session is expected not
        // to start.
        uc = UCFactory.createUc(RuntimeEnvironment.getApplication(), sessionKey, recorder(UCListener.class));
        uc.startSession();
        await("onSessionNotStarted");
        uc.stopSession();
    }

    @Test
    public void wrongSessionKeyDoesNotStartTheSession() throws Exception {
        uc = UCFactory.createUc(RuntimeEnvironment.getApplication(), "wrong-key", recorder(UCListener.class));
        uc.setNetworkReachable(true);
        uc.startSession();
        // The transport retries 7 times (19.5 s in all) before it gives up.
        AndroidHost.await(() -> events.contains("onSessionNotStarted"), 40000);
        assertFalse(events.contains("onSessionStarted"));
    }

    @Test
    public void gatewayUpDuringTheRetriesStartsTheSessionOnceAndEndsTheRetries() throws Exception {
        // The port is kept so the new server listens where the first one did.
        int port = server.getPort();
        // Stopped before the session starts, so the first connect fails.
        server.stop();
        server = new AssistServer(port, AGENT);
        // The token must come from the new server.
        sessionKey = server.newSessionToken();
        uc = UCFactory.createUc(RuntimeEnvironment.getApplication(), sessionKey, recorder(UCListener.class));
        uc.setNetworkReachable(true);
        uc.startSession();
        // Waits for the first retry, reported with arguments 0 and 500, before the server starts
        // listening again.
        await("onConnectionRetry 0 500");
        server.start();
        await("onSessionStarted");
        // Longer than the period before a second retry: one failed connect is retried once.
        long quiet = System.currentTimeMillis() + 1500;
        AndroidHost.await(() -> System.currentTimeMillis() > quiet);
        // Exactly one retry and one start, in that order, so the retries stopped once the session
        // started.
        assertEquals(Arrays.asList("onConnectionRetry 0 500", "onSessionStarted"), events.stream()
                .filter(event -> event.startsWith("onConnectionRetry") || event.startsWith("onSession"))
                .collect(Collectors.toList()));
    }

    /** Starts a session and, once it has started, calls an agent with audio, and video if asked. */
    private Call dial(String agent, boolean video) throws Exception {
        // Each dial builds a fresh UC and stores it in uc for stop().
        uc = UCFactory.createUc(RuntimeEnvironment.getApplication(), sessionKey, recorder(UCListener.class));
        uc.setNetworkReachable(true);
        uc.startSession();
        await("onSessionStarted");
        // The third argument turns video on or off, and the remote address must echo the agent
        // name.
        Call call = uc.getPhone().createCall(agent, true, video, recorder(CallListener.class));
        assertEquals(agent, call.getRemoteAddress());
        return call;
    }

    /** A listener that notes each event as its name and its enum and number arguments. */
    private <T> T recorder(Class<T> type) {
        // The handler serves every interface method, so one recorder works for UCListener,
        // CallListener and VideoSurfaceListener alike.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // equals and hashCode use identity; every other method, toString included, is recorded
            // and returns null.
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            } else if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            StringBuilder event = new StringBuilder(method.getName());
            // args is null for methods that take no parameters.
            for (Object arg : args == null ? new Object[0] : args) {
                // Only enum and number arguments are kept, and objects such as a Call are dropped.
                // A status change is recorded as, for example, "onStatusChanged IN_CALL".
                if (arg instanceof Enum || arg instanceof Number) {
                    event.append(' ').append(arg);
                }
            }
            events.add(event.toString());
            return null;
        }));
    }

    private void await(String event) throws InterruptedException {
        // Matches the whole string; a prefix does not count.
        AndroidHost.await(() -> events.contains(event));
    }

    /** Another app holds the camera at index 0, so it cannot be opened. */
    @Implements(Camera.class)
    public static class BusyBackCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Only index 0 fails; any other index opens through ShadowCamera as usual.
            if (cameraId == 0) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }
}
