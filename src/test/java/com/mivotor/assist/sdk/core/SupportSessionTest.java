/*
 * Drives the app the way a user and an agent would: each test opens a session from a home grid
 * item and acts through the overlay's buttons, the screen-share dialog or agent messages. It then
 * checks what the agent received and what windows, toasts, sensors and media tracks the app leaves
 * behind. Window counts taken before a session are compared after it ends to show the overlays
 * were removed. Only the heartbeat test builds AssistService directly, without a session.
 */
package com.mivotor.assist.sdk.core;

import static com.jaltatia.aic.csportal.AndroidHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.jaltatia.aic.csportal.R;
import com.jaltatia.aic.csportal.ui.ChatFragment;
import com.jaltatia.aic.csportal.ui.Item;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * Support sessions as the app starts them from its home screen (WebRTC Call, SIP Call), against
 * the Assist stand-in with its call gateway on a free loopback port. The agent's side of the
 * co-browse joins through the project's own aed classes, with role agent.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportSessionTest extends SupportSessionHarness {

    @Test
    public void webRtcCallReachesTheAgentAndAllowSharesTheScreenWithPrivateViewsBlank() throws Exception {
        View privateView = activity.findViewById(R.id.loanAmount);
        // The tag is set before the session starts, so the view is already private when the first
        // tiles are captured.
        privateView.setTag(Assist.PRIVATE_VIEW_TAG, Boolean.TRUE);
        startSupport("WebRTC Call");
        // For a video call the local-muted indicator is hidden.
        assertEquals(View.GONE, overlayView(com.mivotor.assist.sdk.R.id.assist_video_local_muted).getVisibility());
        await(() -> videoBackground() == Color.TRANSPARENT);
        allowScreenShare();

        // Exactly one colour means the private view reached the agent as a uniform area, while the
        // view beside it shows real content.
        assertEquals(1, agent.colours(privateView));
        assertTrue(agent.colours(activity.findViewById(R.id.monthlyPayment)) > 1);
    }

    @Test
    public void agentClickOnAGridItemOpensItsScreenAndTheBackButtonGoesBack() throws Exception {
        startSupport("WebRTC Call");
        allowScreenShare();
        GridView grid = activity.findViewById(R.id.gridView1);
        View chat = null;
        // Item position i is paired with child i of the grid; the loop assumes a Chat item exists.
        for (int i = 0; chat == null; i++)
            if (((Item) grid.getItemAtPosition(i)).getTitle().equals("Chat"))
                chat = grid.getChildAt(i);
        Rect target = agent.onScreen(chat);
        // Mouse types 3001 and then 3002 are sent at the centre of the Chat item, in the shared
        // screen's coordinates given by onScreen.
        agent.mouse(agent.screenTopic, 3001, target.centerX(), target.centerY());
        agent.mouse(agent.screenTopic, 3002, target.centerX(), target.centerY());
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);

        // The app opens a topic inside the screen topic, and a 3001 event at 1, 1 on it is
        // expected to finish the activity.
        agent.mouse(agent.await("opened-in " + agent.screenTopic.getId()).topic, 3001, 1, 1);
        await(activity::isFinishing);
    }

    @Test
    public void rejectSendsRejectScreenShareAndSharesNothing() throws Exception {
        startSupport("WebRTC Call");
        requestScreenShare().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The reply must match character for character, including the spaces around the colon.
        assertEquals("{\"type\" : \"rejectScreenShare\"}", agent.await("message 0").text);
        long end = System.currentTimeMillis() + 1000;
        // One second of running the app gives a late shared-window opening time to arrive.
        await(() -> System.currentTimeMillis() > end);
        // Only events still queued after the rejection message are checked, since await dropped
        // the ones before it.
        for (Event event : agent.events)
            assertFalse(event.name.startsWith("opened 0 shared-window"));
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void anAgentMessageThatIsNotAJsonObjectLeavesTheSessionWorking() throws Exception {
        startSupport("WebRTC Call");
        // Neither payload is a JSON object; the test passes only if the screen-share dialog still
        // appears after them.
        agent.root.sendMessage("hello".getBytes("UTF-8"));
        agent.root.sendMessage("[1, 2]".getBytes("UTF-8"));
        requestScreenShare();
    }

    @Test
    public void aSecondStartOfTheAssistServiceKeepsOneHeartbeat() throws Exception {
        AssistService service = Robolectric.buildService(AssistService.class).create().get();
        int[] beats = new int[1];
        service.onStartCommand(new Intent(), 0, 1);
        // The callback counts each message and returns true, so every message is treated as
        // handled.
        service.addMessenger(new Messenger(new Handler(Looper.getMainLooper(), message -> ++beats[0] > 0)));
        // The second start comes after the messenger is registered. A second heartbeat timer would
        // roughly double the count, to about six instead of three.
        service.onStartCommand(new Intent(), 0, 2);
        long end = System.currentTimeMillis() + 2500;
        await(() -> System.currentTimeMillis() > end);
        service.onDestroy();
        // One heartbeat a second: at 0, 1 and 2 s.
        assertTrue(beats[0] + " beats", beats[0] <= 3);
    }

    @Test
    public void agentHangingUpEndsTheSessionAndClosesTheOverlays() throws Exception {
        SensorManager sensors = (SensorManager) activity.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added so the test can check at the end that no sensor listener
        // remains.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        int windowsBefore = windows().size();
        startSupport("WebRTC Call");
        assertTrue(windows().size() > windowsBefore);
        // The agent's video has started, so the video view was set twice: when the call was
        // established and when its rendering started.
        await(() -> videoBackground() == Color.TRANSPARENT);
        // The call is ended from the gateway's side, as if the agent hung up.
        gateway.endCall(AGENT);
        agent.await("left 0");
        // Exactly one toast starting with "Support" must appear, so a second end notice would fail
        // the test.
        await(() -> toasts("Support").equals(Arrays.asList("Support ended")));
        assertEquals(windowsBefore, windows().size());
        assertNull(((AssistApplication) activity.getApplication()).getAssistCore().getOverlayManager());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aWindowThatGrowsTallerReachesTheAgentAtItsNewHeight() throws Exception {
        startSupport("WebRTC Call");
        allowScreenShare();
        int height = agent.screen.getHeight();
        // Going from 640dp to 700dp makes the window 60 taller, and the agent's bitmap must grow
        // by the same amount.
        RuntimeEnvironment.setQualifiers("w360dp-h700dp");
        activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        await(() -> agent.screen.getHeight() == height + 60);
        // The tiles below the old height arrive too.
        await(() -> agent.screen.getPixel(10, height + 50) != Color.TRANSPARENT);
    }

    @Test
    public void sipCallIsVoiceOnlyAndSharesTheScreen() throws Exception {
        startSupport("SIP Call");
        // A SIP call is voice only, so the local-muted indicator shows.
        assertEquals(View.VISIBLE, overlayView(com.mivotor.assist.sdk.R.id.assist_video_local_muted).getVisibility());
        allowScreenShare();
        // With no video, the surface keeps its black background.
        assertEquals(Color.BLACK, videoBackground());
    }

    @Test
    public void endButtonEndsTheCallAtTheGatewayAndTellsTheAppOnce() throws Exception {
        startSupport("WebRTC Call");
        overlayView(com.mivotor.assist.sdk.R.id.assist_video_mute).performClick();
        assertFalse(localTrack("mAudioTrack").enabled());
        overlayView(com.mivotor.assist.sdk.R.id.assist_video_end_call).performClick();
        await(() -> gateway.callTo(AGENT).ended);
        agent.await("left 0");
        // One "Support ended" toast is expected, even though the gateway also sees the call end.
        assertEquals(Arrays.asList("Support ended"), toasts("Support"));

        // The call ended muted; the next call starts with the microphone on and one Mute tap turns it off.
        agent.transport.terminateWebSocket();
        // startSupport replaces agent with a new one, which is why the first agent's socket was
        // closed just before.
        startSupport("SIP Call");
        assertTrue(localTrack("mAudioTrack").enabled());
        overlayView(com.mivotor.assist.sdk.R.id.assist_video_mute).performClick();
        assertFalse(localTrack("mAudioTrack").enabled());
    }

    @Test
    public void callToAnUnknownAgentEndsTheSessionWithAnError() throws Exception {
        // Changed after setup and before the click, so this session's call goes to an agent the
        // server was not started with.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("assist-agent", "nobody").commit();
        int windowsBefore = windows().size();
        clickGrid("SIP Call");
        await(() -> !toasts("Support").isEmpty());
        assertTrue(toasts("Support").get(0).startsWith("Support failed"));
        // A failed session must leave no overlay window behind.
        assertEquals(windowsBefore, windows().size());
    }
}
