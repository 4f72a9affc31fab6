/*
 * Pushes documents from the agent to the app in a live support session and checks each step that
 * the agent and the app see. The steps are the ask dialog or the app's auth hook, the codes the
 * app answers with on the screen-share topic, the document window opened under that topic, and
 * what its overlay shows. They also cover the window's moves and its closes from either side. A
 * local HttpServer started before each test serves a PNG, a small PDF and an HTML page, which the
 * agent offers by URL; the same bytes are also sent directly after acceptance. The document
 * listener appends to heard in order, two entries for each document shown.
 */
package com.mivotor.assist.sdk.core;

import static com.jaltatia.aic.csportal.AndroidHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.R;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener;
import com.mivotor.assist.sdk.window.document.DataUriImage;
import com.mivotor.assist.sdk.window.document.WebLink;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Documents the agent pushes on the screen-share window, by URL (from a web server on a free
 * loopback port) or as bytes: the user's or the app's answer, the document window with its
 * overlay, and the window's moves and closes from either side.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDocumentTest extends SupportSessionHarness {

    /**
     * Just a header and an end marker; the PDF reaches the viewer page as base64, which the test
     * compares.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PAGE = "<html><body>Shared page</body></html>".getBytes(StandardCharsets.US_ASCII);

    private HttpServer web;
    private String webAddress;
    /**
     * PNG bytes of a 60 by 40 blue bitmap; they are served, sent, and compared with what the app
     * sends back.
     */
    private byte[] picture;
    /** What the app's auth hook answers; null: the app has none, so the user is asked. */
    private Boolean appAccepts;
    /** What the app's document listener heard. */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void serve() throws Exception {
        Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        picture = png.toByteArray();
        // Port 0 lets the system pick a free port, which is then read back into webAddress.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /broken.png serves the HTML page's bytes, so it cannot be decoded as an image.
        String[] paths = {"/picture.png", "/document.pdf", "/page.html", "/broken.png"};
        byte[][] bodies = {picture, PDF, PAGE, PAGE};
        for (int i = 0; i < paths.length; i++) {
            // i is not effectively final, so each handler captures its body through this local.
            byte[] body = bodies[i];
            web.createContext(paths[i], exchange -> {
                // Passing the known length sends a fixed-length response rather than a chunked
                // one.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        web.start();
        webAddress = "http://127.0.0.1:" + web.getAddress().getPort();
    }

    @After
    public void stopServing() {
        // Stops at once, without waiting for open exchanges.
        web.stop(0);
    }

    /** Starts the session as the app's home screen does, with the app's document hooks; the agent joins. */
    private void startSupportWithDocumentHooks() throws Exception {
        ((AssistApplication) activity.getApplication()).getAssistCore().startSupport(new AssistConfigBuilder(activity)
                .setMediaMode(AssistMediaMode.TWO_WAY_VOICE_AND_VIDEO)
                .setSharedDocumentAuthHandler(appAccepts == null ? null : event -> {
                    if (appAccepts)
                        event.acceptDocument();
                    else
                        event.rejectDocument();
                })
                .setSharedDocumentReceivedListener(new AssistSharedDocumentReceivedListener() {
                    public void onDocumentReceived(AssistSharedDocument document) {
                        heard.add("received " + document.getContentType());
                    }

                    public void onError(AssistSharedDocument document) {
                        heard.add("error " + document.getContentType());
                    }

                    public void onDocumentClosed(AssistSharedDocumentClosedEvent event) {
                        heard.add("closed " + event.getSource());
                    }
                }).build(), null);
        agentJoins();
    }

    @Test
    public void eachDocumentShowsAfterAllowAndItsWindowMovesResizesAndClosesWithTheAgent() throws Exception {
        startSupportWithDocumentHooks();
        allowScreenShare();
        int screen = agent.screenTopic.getId();
        // Index doubles as document id: 0 to 2 are offered by URL with code 4001, while 3 and 4
        // are offered by content type with 4003 and have their bytes sent after acceptance.
        String[] contentTypes = {"image/*", "application/pdf", "url", "image/png", "application/pdf"};
        byte[][] documents = {picture, PDF, PAGE, picture, PDF};
        String[] urls = {"/picture.png", "/document.pdf", "/page.html"};
        for (int id = 0; id < documents.length; id++) {
            int windowsBefore = windows().size();
            if (id < urls.length)
                agent.screenTopic.sendMessage(message((webAddress + urls[id]).getBytes(StandardCharsets.UTF_8), 4001, id));
            else
                agent.screenTopic.sendMessage(message(contentTypes[id].getBytes(StandardCharsets.UTF_8), 4003, id));
            // appAccepts is null here, so a dialog asks the user, and its positive button accepts.
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each acceptance is answered with 4006 and the same id on the screen-share topic.
            assertArrayEquals(message(new byte[0], 4006, id), agent.await("message " + screen + " 4006").payload);
            if (id >= urls.length) {
                // The bytes follow acceptance: the document with 4004, then an empty 4005.
                agent.screenTopic.sendMessage(message(documents[id], 4004, id));
                agent.screenTopic.sendMessage(message(new byte[0], 4005, id));
            }
            AEDTopic window = documentWindow();
            assertArrayEquals(message(new byte[0], 4008, id), agent.await("message " + screen + " 4008").payload);
            // The window's 1003 payload has 12 bytes in front of an image; for image documents
            // that image is the PNG itself, and for the others it only has to decode.
            byte[] shown = agent.await("message " + window.getId() + " 1003").payload;
            await(() -> windows().size() == windowsBefore + 1);
            // The close button's parent is the overlay content, which is used below for resizing
            // and dragging.
            View content = (View) overlayView(R.id.assist_overlay_close_button).getParent();
            if (contentTypes[id].startsWith("image/")) {
                assertArrayEquals(picture, Arrays.copyOfRange(shown, 12, shown.length));
                ImageView image = (ImageView) overlayView(R.id.assist_overlay_image_view);
                assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            } else {
                assertNotNull(BitmapFactory.decodeByteArray(shown, 12, shown.length - 12));
                WebView page = (WebView) overlayView(R.id.assist_overlay_web_view);
                if (contentTypes[id].equals("url")) {
                    assertEquals(webAddress + urls[id], shadowOf(page).getLastLoadedUrl());
                } else {
                    // The viewer page has loaded: the document goes to its displayPdf.
                    shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/pdfviewer/index.html");
                    assertEquals("javascript:displayPdf('data:application/pdf;base64,"
                            + Base64.encodeToString(PDF, Base64.NO_WRAP) + "');", shadowOf(page).getLastLoadedUrl());
                }
            }

            // The window's moves and closes take the same shared-window code for each type: the
            // first document is moved, resized, dragged and closed by the user, the others closed
            // by the agent.
            if (id == 0) {
                // 1002 with 30,50 moves the overlay's window to x 30, y 50; 1001 with 100,80 then
                // sizes the content to 100 by 80.
                window.sendMessage(message(new byte[0], 1002, 30, 50));
                await(() -> {
                    WindowManager.LayoutParams place = (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
                    return place.x == 30 && place.y == 50;
                });
                window.sendMessage(message(new byte[0], 1001, 100, 80));
                await(() -> content.getLayoutParams().width == 100 && content.getLayoutParams().height == 80);
                // Starting from 30,50, a drag by 20,40 ends at 50,90, the position the agent must
                // then hear.
                drag(content, 20, 40);
                // Other moves come first: where the overlay was when it was linked or resized.
                byte[] dragged = message(new byte[0], 1002, 50, 90);
                while (!Arrays.equals(dragged, agent.await("message " + window.getId() + " 1002").payload)) {
                }
                overlayView(R.id.assist_overlay_close_button).performClick();
            } else {
                window.sendMessage(message(new byte[0], 1004));
            }
            // A close from either side removes both the overlay's window and the subtopic from the
            // screen topic.
            await(() -> windows().size() == windowsBefore && !agent.screenTopic.getSubTopics().contains(window));
            // Each document adds two entries, so document 2's entries start at index 4; the
            // close's source is CONSUMER for the user's close and AGENT for the others.
            int heardBefore = 2 * id;
            await(() -> heard.size() == heardBefore + 2);
            assertEquals(Arrays.asList("received " + contentTypes[id], "closed " + (id == 0 ? "CONSUMER" : "AGENT")),
                    heard.subList(heardBefore, heardBefore + 2));
        }
    }

    @Test
    public void appRejectShowsNothingAndABrokenImageOrAMissingPdfItAcceptsShowsTheError() throws Exception {
        // The app's hook rejects the page: the agent gets 4007 with id 1, and no window opens.
        appAccepts = false;
        startSupportWithDocumentHooks();
        allowScreenShare();
        int screen = agent.screenTopic.getId(), windowsBefore = windows().size();
        agent.screenTopic.sendMessage(message((webAddress + "/page.html").getBytes(StandardCharsets.UTF_8), 4001, 1));
        assertArrayEquals(message(new byte[0], 4007, 1), agent.await("message " + screen + " 4007").payload);
        assertEquals(windowsBefore, windows().size());

        // The same hook now accepts, with no restart of the session.
        appAccepts = true;
        // Served with the HTML bytes, so the image fails after acceptance: 4006 comes first, then
        // 4009, and the window shows an error message.
        agent.screenTopic.sendMessage(message((webAddress + "/broken.png").getBytes(StandardCharsets.UTF_8), 4001, 2));
        agent.await("message " + screen + " 4006");
        AEDTopic window = documentWindow();
        assertArrayEquals(message(new byte[0], 4009, 2), agent.await("message " + screen + " 4009").payload);
        assertNotNull(agent.await("message " + window.getId() + " 1003"));
        assertEquals("The image could not be shown",
                ((TextView) overlayView(R.id.assist_overlay_error_message)).getText().toString());
        assertEquals(windowsBefore + 1, windows().size());
        window.sendMessage(message(new byte[0], 1004));
        await(() -> windows().size() == windowsBefore && heard.size() == 2 && !agent.screenTopic.getSubTopics().contains(window));
        assertEquals(Arrays.asList("error image/*", "closed AGENT"), heard);
        // The rejected page opened no document window.
        for (AEDTopic left : agent.screenTopic.getSubTopics())
            assertNull(left.getMetadata().getValue("closeable"));

        // No handler is set up for /missing.pdf, and the app reports a PDF error in the same way
        // as the broken image.
        agent.screenTopic.sendMessage(message((webAddress + "/missing.pdf").getBytes(StandardCharsets.UTF_8), 4001, 3));
        agent.await("message " + screen + " 4006");
        documentWindow();
        assertArrayEquals(message(new byte[0], 4009, 3), agent.await("message " + screen + " 4009").payload);
        await(() -> overlayView(R.id.assist_overlay_error_message).getVisibility() == View.VISIBLE && heard.size() == 3);
        assertEquals("error application/pdf", heard.get(2));
    }

    @Test
    public void twoUrlsPushedBeforeTheUserAnswersShowEachAsItsOwnAndHttpsLeavesTheAppsTlsDefaults() throws Exception {
        // Kept so that the end of the test can check the https attempt left both defaults in
        // place.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        startSupportWithDocumentHooks();
        allowScreenShare();
        int screen = agent.screenTopic.getId(), dialogs = ShadowDialog.getShownDialogs().size();
        agent.screenTopic.sendMessage(message((webAddress + "/page.html").getBytes(StandardCharsets.UTF_8), 4001, 1));
        // Nothing listens on port 1, so this one cannot be shown.
        agent.screenTopic.sendMessage(message("https://127.0.0.1:1/picture.png".getBytes(StandardCharsets.UTF_8), 4001, 2));
        // Both dialogs are shown before either is answered, and each answer must apply only to its
        // own push.
        await(() -> ShadowDialog.getShownDialogs().size() == dialogs + 2);

        ((AlertDialog) ShadowDialog.getShownDialogs().get(dialogs)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(message(new byte[0], 4008, 1), agent.await("message " + screen + " 4008").payload);
        assertEquals(webAddress + "/page.html", shadowOf((WebView) overlayView(R.id.assist_overlay_web_view)).getLastLoadedUrl());

        ((AlertDialog) ShadowDialog.getShownDialogs().get(dialogs + 1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Nothing answers on port 1, so accepting id 2 gives 4009.
        assertArrayEquals(message(new byte[0], 4009, 2), agent.await("message " + screen + " 4009").payload);
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void aDocumentClosedBeforeItsOverlayExistsClosesNothing() {
        // Closing before any overlay exists must not throw, and running the main looper's queued
        // work checks that nothing posted by the close fails later.
        new WebLink(null, null).closeDocument(true);
        new DataUriImage(null, null).closeDocument(true);
        ShadowLooper.idleMainLooper();
    }

    /** The next document window the consumer opens under the screen-share window. */
    private AEDTopic documentWindow() throws InterruptedException {
        AEDTopic window;
        // Skips subtopics without closeable metadata, such as the call's windows, until the
        // document window opens.
        do
            window = agent.await("opened-in " + agent.screenTopic.getId()).topic;
        while (window.getMetadata().getValue("closeable") == null);
        return window;
    }

    /** A user's drag on the overlay's content, from its top left corner. */
    private static void drag(View content, int dx, int dy) {
        // All three events share one time; the touch goes down at 5,5 inside the content, then
        // moves and lifts shifted by dx, dy.
        long now = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
    }
}
