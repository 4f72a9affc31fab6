/*
 * Plays the agent's side of a support session through SupportSessionHarness and checks what the
 * app shows in response. The agent's annotation line is drawn over the app and then cleared, the
 * spotlight is placed at the point the agent sends, and the call window's mute buttons are pressed
 * by agent mouse events. The agent opens subtopics under its screen-share topic and waits until
 * the app has joined them before sending anything. Effects are read back by drawing overlay views
 * into bitmaps or by reading their window layout parameters, after support has been started and
 * screen share allowed.
 */
package com.mivotor.assist.sdk.core;

import static com.jaltatia.aic.csportal.AndroidHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.impl.AEDMetadataEntry;
import com.mivotor.assist.aed.impl.AEDMetadataImpl;
import com.mivotor.assist.sdk.R;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The agent's tools in a support session, sent by the agent on the Assist stand-in: lines drawn
 * on an annotation subtopic of the screen-share window, the spotlight on a spotlight subtopic, and
 * clicks on the buttons of the call's video window.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentToolsTest extends SupportSessionHarness {

    @Test
    public void agentLineShowsOverTheAppAndGoesOnAClearFromEitherSide() throws Exception {
        // Collects each AnnotationContext the app's listener receives, so the test can later
        // switch its clear-on-screen-change setting.
        List<AnnotationContext> contexts = new CopyOnWriteArrayList<>();
        // The session is started with an annotation listener of the app's.
        core().startSupport(new AssistConfigBuilder(activity).setAnnotationListener(contexts::add).build(), null);
        agentJoins();
        allowScreenShare();
        AEDTopic annotations = openUnderScreen("annotation");
        assertEquals(1, contexts.size());
        View drawing = core().getOverlayManager().getAnnotationsOverlay().getAnnotationView().getRootView();
        assertTrue(windows().contains(drawing));

        draw(annotations);
        // The line runs along y 300 from x 0 to 360, so pixel 180,300 lies on it; after an empty
        // message with code 2001, that pixel is expected to be transparent again.
        await(() -> pixel(drawing, 180, 300) == Color.BLUE);
        annotations.sendMessage(message(new byte[0], 2001));
        await(() -> pixel(drawing, 180, 300) == Color.TRANSPARENT);

        // With the app's setting off, the line stays while the screen under it changes.
        contexts.get(0).setClearAnnotationOnScreenChangeEnabled(false);
        draw(annotations);
        await(() -> pixel(drawing, 180, 300) == Color.BLUE);
        // The wait below needs a new tile after the screen change and also a full second, so that
        // any clearing would have happened before the pixel is checked.
        int tiles = agent.tiles;
        clickGrid("Chat");
        long end = System.currentTimeMillis() + 1000;
        await(() -> agent.tiles > tiles && System.currentTimeMillis() > end);
        assertEquals(Color.BLUE, pixel(drawing, 180, 300));

        contexts.get(0).setClearAnnotationOnScreenChangeEnabled(true);
        agent.events.clear();
        // With the setting back on, a change of the displayed view makes the app send the agent
        // 2001 itself, and the line is gone.
        activity.displayView(0, null);
        agent.await("message " + annotations.getId() + " 2001");
        assertEquals(Color.TRANSPARENT, pixel(drawing, 180, 300));
    }

    @Test
    public void spotlightShowsCentredOnThePointTheAgentSends() throws Exception {
        startSupport("WebRTC Call");
        allowScreenShare();
        View spotlight = core().getOverlayManager().getSpotlightOverlay().getContentView();
        // The view's window position plus half its size must equal the point sent; for example, a
        // view 40 wide must have its window at x 80.
        agent.mouse(openUnderScreen("spotlight"), 9001, 100, 200);
        await(() -> spotlight.getVisibility() == View.VISIBLE);
        assertTrue(windows().contains(spotlight.getRootView()));
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) spotlight.getRootView().getLayoutParams();
        await(() -> place.x + spotlight.getWidth() / 2 == 100 && place.y + spotlight.getHeight() / 2 == 200);
    }

    @Test
    public void agentClicksOnTheCallWindowMuteVideoAndAudio() throws Exception {
        startSupport("WebRTC Call");
        allowScreenShare();
        // The back button's window opens first, then the call's.
        agent.await("opened-in " + agent.screenTopic.getId());
        AEDTopic callWindow = agent.await("opened-in " + agent.screenTopic.getId()).topic;

        click(callWindow, R.id.assist_video_mute_video);
        await(() -> !localTrack("mVideoTrack").enabled());
        assertTrue(localTrack("mAudioTrack").enabled());
        click(callWindow, R.id.assist_video_mute);
        await(() -> !localTrack("mAudioTrack").enabled());
        // The user's own click on the overlay button turns audio back on, the same state the
        // agent's click had changed.
        overlayView(R.id.assist_video_mute).performClick();
        assertTrue(localTrack("mAudioTrack").enabled());
    }

    private AssistCore core() {
        return ((AssistApplication) activity.getApplication()).getAssistCore();
    }

    /** The agent opens a subtopic of the type under the screen-share window; the app joins it. */
    private AEDTopic openUnderScreen(String type) throws Exception {
        // The open callback hands the topic over through a queue; poll gives null after 20
        // seconds, and getId then fails the test.
        BlockingQueue<AEDTopic> opened = new LinkedBlockingQueue<>();
        agent.screenTopic.openSubtopic(new AEDMetadataImpl(new AEDMetadataEntry("type", type)), topic -> {
            topic.setListener(agent);
            opened.add(topic);
        });
        AEDTopic topic = opened.poll(20, TimeUnit.SECONDS);
        // Waiting for the app's join keeps the tests from sending on a subtopic the app is not yet
        // listening on.
        agent.await("joined " + topic.getId());
        return topic;
    }

    /** A blue line across the screen at y 300. */
    private static void draw(AEDTopic annotations) {
        // An SVG path 10 wide; stroke #0000FF is Color.BLUE, which the tests read back at 180,300.
        byte[] path = "<path d=\"M 0 300 L 360 300\" stroke=\"#0000FF\" stroke-width=\"10\" stroke-opacity=\"1\"/>"
                .getBytes();
        annotations.sendMessage(message(path, 2002));
    }

    private static int pixel(View window, int x, int y) {
        // The whole window is drawn into a fresh bitmap, so the colour read includes every view
        // drawn at that point.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        return picture.getPixel(x, y);
    }

    /** The agent clicks the middle of a view of the window's overlay, in the window's pixels. */
    private void click(AEDTopic window, int id) {
        // getLocationInWindow gives the view's top left corner; adding half its size aims at the
        // centre, so a 48 by 48 button at 10,20 is clicked at 34,44, first with 3001 and then with
        // 3002.
        View view = overlayView(id);
        int[] place = new int[2];
        view.getLocationInWindow(place);
        agent.mouse(window, 3001, place[0] + view.getWidth() / 2, place[1] + view.getHeight() / 2);
        agent.mouse(window, 3002, place[0] + view.getWidth() / 2, place[1] + view.getHeight() / 2);
    }
}
