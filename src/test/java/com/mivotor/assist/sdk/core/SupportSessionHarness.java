/*
 * Sets up each support-session test: before it, the Assist server is started, the app's
 * "assist-agent" preference is set to agent1 and MainActivity is launched; after it, the session,
 * the agent's socket and the server are shut down. A test opens a session from a home grid item
 * and waits for the gateway to show the call answered. It then connects an Agent to the newest
 * session's topic. The Agent turns what arrives into queued Events or paints screen tiles into a
 * Bitmap, and Agent.await drains that queue while the app keeps running. Other helpers find
 * overlay windows through reflection, build little-endian window messages and read local media
 * tracks.
 */
package com.mivotor.assist.sdk.core;

import static com.jaltatia.aic.csportal.AndroidHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Toast;

import com.jaltatia.aic.csportal.AndroidHost;
import com.jaltatia.aic.csportal.R;
import com.jaltatia.aic.csportal.ui.MainActivity;
import com.mivotor.assist.aed.AEDConnectionFactory;
import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.impl.AEDMetadataEntry;
import com.mivotor.assist.aed.impl.AEDMetadataImpl;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.transport.WebSocketWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.webrtc.MediaStreamTrack;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import assistserver.AssistServer;
import assistserver.GatewayEndpoint;

/**
 * What the support-session tests share: the app started against the Assist stand-in with its call
 * gateway on a free loopback port, a session started from the home screen (WebRTC Call, SIP Call),
 * and the agent's side of the co-browse, joined through the project's own aed classes with role
 * agent. The agent queues what reaches it as events; a window topic's messages other than the
 * screen's size and tiles come as "message TOPIC TYPE" with their bytes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public abstract class SupportSessionHarness {

    /**
     * Both the server and the app's "assist-agent" preference get this name, so the session's call
     * goes to the agent the server was started with.
     */
    protected static final String AGENT = "agent1";

    protected AssistServer server;
    protected GatewayEndpoint gateway;
    protected MainActivity activity;
    /**
     * Stays null until agentJoins runs, which is why stop() checks it before closing the agent's
     * socket.
     */
    protected Agent agent;

    @Before
    public void start() throws Exception {
        // Started first so the gateway and its port are ready before any test clicks a grid item.
        server = AndroidHost.startAssistServer(AGENT);
        gateway = server.getGateway();
        // Written with commit() before the activity is built, so the agent name is already stored
        // when a session starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("assist-agent", AGENT).commit();
        AndroidHost.serveBoundServices();
        // setup() takes the activity through create, start and resume, so the home grid is laid
        // out and clickable.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        ((AssistApplication) activity.getApplication()).getAssistCore().stopAssist();
        AndroidHost.runServiceCommands();
        if (agent != null)
            agent.transport.terminateWebSocket();
        server.stop();
    }

    protected void clickGrid(String title) {
        AndroidHost.clickGrid(activity, title);
    }

    /** The texts of the toasts shown so far that start so. */
    protected static List<String> toasts(String start) {
        List<String> texts = new ArrayList<>();
        // The shadow keeps every toast shown in this test, oldest first, so earlier toasts stay in
        // the list.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            if (text.startsWith(start))
                texts.add(text);
        }
        return texts;
    }

    /** Clicks the home grid item, then the agent joins. */
    protected void startSupport(String title) throws Exception {
        clickGrid(title);
        agentJoins();
    }

    /** Once the agent has answered the session's call, the agent joins the session's topic. */
    protected void agentJoins() throws Exception {
        // callTo(AGENT) is read again on each poll because it stays null until the app's call
        // reaches the gateway. The agent joins only once the call is established and not yet
        // ended.
        await(() -> gateway.callTo(AGENT) != null && gateway.callTo(AGENT).established && !gateway.callTo(AGENT).ended);
        // The newest session's two strings are passed to connectRootTopic as they are stored:
        // element 1 first and element 0 last.
        String[] session = server.getLatestSession();
        AssistConfig config = new AssistConfigBuilder(activity).build();
        agent = new Agent();
        // The transport supplier stores its WebSocketWrapper on agent.transport, so stop() and
        // tests that start a second session can close that socket.
        AEDConnectionFactory.connectRootTopic(session[1], new AEDMetadataImpl(new AEDMetadataEntry("role", "agent")),
                false, "127.0.0.1", server.getPort(), agent, () -> agent.transport = new WebSocketWrapper(config), session[0]);
        // Waits for a participant-joined event on the topic whose id is "0".
        agent.await("joined 0");
    }

    protected AlertDialog requestScreenShare() throws Exception {
        agent.root.sendMessage("{\"type\":\"requestScreenShare\"}".getBytes("UTF-8"));
        // The dialog is shown through the main looper, so the wait keeps the app running until the
        // latest dialog is actually showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Allow: the agent gets the screen's size, then tiles that cover it. */
    protected void allowScreenShare() throws Exception {
        requestScreenShare().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Stored so onMessageReceived can tell this topic's size and tile messages from other
        // window messages.
        agent.screenTopic = agent.await("opened 0 shared-window").topic;
        // The screen counts as covered once at least as many PNG tiles have arrived as whole
        // 80-pixel squares fit in it. For a 400 x 240 screen that is 5 x 3 = 15 tiles. Partial
        // squares at the edges are not counted.
        await(() -> agent.screen != null && agent.tiles >= (agent.screen.getWidth() / 80) * (agent.screen.getHeight() / 80));
    }

    protected static List<View> windows() {
        // Idling the main looper first applies pending window additions and removals, so the list
        // shows what the app has done so far.
        ShadowLooper.idleMainLooper();
        return ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    }

    protected static View overlayView(int id) {
        // Windows are searched in the order they were added, and the first match wins.
        for (View window : windows())
            if (window.findViewById(id) != null)
                return window.findViewById(id);
        // Thrown rather than returning null, so a missing overlay fails the test right here.
        throw new AssertionError("no overlay shows view " + id);
    }

    /** The video surface's background: black until the agent's video shows on it. */
    protected static int videoBackground() {
        // The surface is taken to be the container's first child; its background must be a
        // ColorDrawable or the cast fails.
        View surface = ((ViewGroup) overlayView(com.mivotor.assist.sdk.R.id.assist_video_container)).getChildAt(0);
        return ((ColorDrawable) surface.getBackground()).getColor();
    }

    /** An agent's window message: the type and 16-bit values, little-endian, then the bytes. */
    protected static byte[] message(byte[] tail, int... values) {
        // Each value takes two bytes, so message(new byte[0], 3001, 10, 20) is 6 bytes long.
        // Values above 32767 keep only their low 16 bits.
        ByteBuffer message = ByteBuffer.allocate(2 * values.length + tail.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values)
            message.putShort((short) value);
        return message.put(tail).array();
    }

    /** The calls' local media track of that field (mAudioTrack, mVideoTrack). */
    protected static MediaStreamTrack localTrack(String name) {
        Object media = ReflectionHelpers.callStaticMethod(SupportSessionHarness.class.getClassLoader(),
                "com.mivotor.fcsdk.android.phone.impl.LocalMediaManager", "getInstance");
        return ReflectionHelpers.getField(media, name);
    }

    /** What the agent saw: an event and the topic it came on, and a text payload. */
    protected static final class Event {
        /**
         * Agent.await matches this name by prefix, for example "joined 0" or "opened 0
         * shared-window".
         */
        final String name;
        final AEDTopic topic;
        /**
         * Set only for messages on the root topic, decoded with the platform's default charset.
         */
        final String text;
        /**
         * Set only for queued window messages, and holds the whole message including its type.
         */
        final byte[] payload;

        Event(String name, AEDTopic topic, String text) {
            this(name, topic, text, null);
        }

        Event(String name, AEDTopic topic, String text, byte[] payload) {
            this.name = name;
            this.topic = topic;
            this.text = text;
            this.payload = payload;
        }
    }

    /**
     * The agent's side: joins every topic the consumer opens, paints the screen's tiles into a
     * picture of the screen's size, and queues the other events.
     */
    protected static class Agent implements OnAEDTopicOpenedListener, AEDTopicListener {
        /**
         * Listener callbacks add to this queue while the test thread polls it.
         */
        final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        final List<AEDTopic> topics = new CopyOnWriteArrayList<>();
        volatile AEDTopic root;
        volatile AEDTopic screenTopic;
        volatile WebSocketWrapper transport;
        /**
         * Null until a size message with positive width and height arrives. Each such message
         * replaces it with a new blank bitmap.
         */
        volatile Bitmap screen;
        /**
         * Counts only the tiles whose format field is 2.
         */
        volatile int tiles;

        @Override
        public void onTopicOpened(AEDTopic topic) {
            // The root topic is kept so that messages on it can be told apart, by identity, from
            // messages on subtopics.
            root = topic;
            topic.setListener(this);
        }

        @Override
        public void onSubtopicOpened(AEDTopic subtopic) {
            topics.add(subtopic);
            subtopic.setListener(this);
            // Every new subtopic is joined with the same agent role, so the agent takes part in
            // each topic the consumer opens.
            subtopic.join(new AEDMetadataImpl(new AEDMetadataEntry("role", "agent")));
            AEDTopic parent = subtopic.getParent();
            // A direct child of the root is named by its metadata type, as in "opened 0
            // shared-window". A deeper topic is named by its parent's id, which is how a test
            // waits for a topic opened inside the screen topic.
            events.add(new Event(parent == root ? "opened 0 " + subtopic.getMetadata().getValue("type")
                    : "opened-in " + parent.getId(), subtopic, null));
        }

        @Override
        public void onSubtopicClosed(AEDTopic subtopic) {
        }

        @Override
        public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
            events.add(new Event("joined " + topic.getId(), topic, null));
        }

        @Override
        public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
            events.add(new Event("left " + topic.getId(), topic, null));
        }

        @Override
        public synchronized void onMessageReceived(byte[] payload, AEDParticipant source, AEDTopic topic) {
            if (topic == root) {
                events.add(new Event("message 0", topic, new String(payload)));
                return;
            }
            ByteBuffer message = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            // The type is read unsigned, so every type appears as a non-negative number in event
            // names.
            int type = message.getShort() & 0xFFFF;
            if (topic == screenTopic && type == 1001) {
                int width = message.getShort(), height = message.getShort();
                // Before the first picture the window's size is still 0 x 0.
                if (width > 0 && height > 0)
                    screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else if (topic == screenTopic && type == 1003 && screen != null) {
                // A tile message holds six 16-bit fields: type, left, top, width, height and
                // format. An 80 x 80 tile at 160, 0 gives the Rect 160, 0, 240, 80.
                Rect place = new Rect(message.getShort(), message.getShort(), 0, 0);
                place.right = place.left + message.getShort();
                place.bottom = place.top + message.getShort();
                boolean png = message.getShort() == 2;
                // The image bytes start right after those six fields, at offset 12.
                Bitmap tile = BitmapFactory.decodeByteArray(payload, 12, payload.length - 12);
                // Because the source Rect is null, the whole decoded tile is scaled into place.
                new Canvas(screen).drawBitmap(tile, null, place, null);
                tiles += png ? 1 : 0;
            } else {
                // Every other window message is queued with its payload, including tiles that
                // arrive before the screen's size.
                events.add(new Event("message " + topic.getId() + " " + type, topic, null, payload));
            }
        }

        /** A mouse event on a window topic: type, x and y, little-endian. */
        void mouse(AEDTopic topic, int type, int x, int y) {
            topic.sendMessage(message(new byte[0], type, x, y));
        }

        /** How many colours the agent sees inside a view of the app (its edges left out). */
        long colours(View view) {
            Rect inside = onScreen(view);
            // For a 100 x 50 view, this leaves 92 x 42 = 3864 pixels to count.
            inside.inset(4, 4);
            int[] pixels = new int[inside.width() * inside.height()];
            screen.getPixels(pixels, 0, inside.width(), inside.left, inside.top, inside.width(), inside.height());
            // A view painted blank for the agent gives 1; any drawn content gives more.
            return Arrays.stream(pixels).distinct().count();
        }

        /** Where a view of the app is in the shared screen, which starts below the status bar. */
        Rect onScreen(View view) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // With a 24-pixel status bar, a view at y 100 on the device is at y 76 in the agent's
            // picture.
            location[1] -= ScreenHelper.getStatusBarHeight(view.getContext());
            return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        }

        /** Skips other events, running the app meanwhile; fails after 20 s without one whose name starts so. */
        Event await(String start) throws InterruptedException {
            // A one-element array lets the lambda record the match, since the locals it captures
            // must be effectively final.
            Event[] found = new Event[1];
            AndroidHost.await(() -> {
                // Events polled before the match are dropped for good. Events after it stay
                // queued, so a test must await events in the order they arrive.
                for (Event event; found[0] == null && (event = events.poll()) != null; )
                    if (event.name.startsWith(start))
                        found[0] = event;
                return found[0] != null;
            });
            return found[0];
        }
    }
}
