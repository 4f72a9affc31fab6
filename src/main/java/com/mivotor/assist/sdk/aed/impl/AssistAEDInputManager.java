/*
 * Mirrors the current screen's fields to the agent and applies the agent's edits. Three entry
 * points feed it: initialise publishes the subtopic, attachToService hooks the service heartbeat,
 * and onMouseEvent catches agent clicks. Each posts to the main looper, where refreshElements
 * rebuilds the elements and viewElements maps from the view tree and the WebViewInputElements
 * wrappers. sendElements then compares the resulting JSON with lastSentElements. Reading needs a
 * current activity and an unpaused screen share, while sending needs inputTopic to be set.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.impl.AEDMetadataEntry;
import com.mivotor.assist.aed.impl.AEDMetadataImpl;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistServiceController;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.input.InputElement;
import com.mivotor.assist.sdk.input.WebInputElement;
import com.mivotor.assist.sdk.input.impl.InputElementCreator;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;
import com.mivotor.assist.sdk.web.WebViewInputElementsListener;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;
import com.mivotor.assist.sdk.web.impl.InputtableWebViewWrapperImpl;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares the input fields of the current screen with the agent on an "input" subtopic of the root
 * topic, and applies the values the agent sets. Each message on the subtopic is a UTF-8 JSON
 * object holding the fields' descriptors:
 * <ul>
 * <li>to the agent, {"type":"inputElements","elements":[descriptor, ...]}: the fields of the
 * current screen and their values, sent when the topic opens, when the agent joins it and whenever
 * a field, its value or the screen changes;</li>
 * <li>to the agent, {"type":"inputElementClicked","element":descriptor}: the agent clicked a text
 * field;</li>
 * <li>from the agent, {"type":"inputElementChanged","element":descriptor}: sets the field with the
 * descriptor's "index" as the descriptor says.</li>
 * </ul>
 * Native fields are read from the current activity's views on each heartbeat of the Assist
 * service; fields inside private views, and hidden fields, are not shared. A web view's fields come
 * from its page, for web views the app added to the WebViewInputElementsListenerManager. All state
 * is kept on the main thread.
 */
public class AssistAEDInputManager implements OnMouseEventListener {
    private static final String TAG = AssistAEDInputManager.class.getSimpleName();

    /**
     * Both directions use this charset, so non-ASCII field values survive the round trip.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Heartbeat message asking for everything to be sent again.
     */
    public static final int FORCE_REFRESH_MESSAGE = 102;

    private AEDTopic rootTopic;
    private AssistAEDScreenManager screenManager;
    private WebViewInputElementsListenerManager webViewManager;
    private AssistCore core;
    /**
     * Posts to the main looper. The maps below are read and replaced only in runnables posted here
     * or in the main-looper heartbeat handler.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile, because the opened callback that writes it can run off the main thread where
     * sendMessage reads it.
     */
    private volatile AEDTopic inputTopic;

    /** The fields of the current screen by index */
    private Map<Integer, InputElement> elements = new LinkedHashMap<Integer, InputElement>();

    /** The native fields of the current screen by their view */
    private Map<View, InputElement> viewElements = new HashMap<View, InputElement>();

    /** The web views of the current screen */
    private Map<WebView, WebViewInputElements> webViews = new HashMap<WebView, WebViewInputElements>();

    /** The elements list last sent, as JSON */
    private String lastSentElements;

    public AssistAEDInputManager(AEDTopic rootTopic, AssistAEDScreenManager screenManager, WebViewInputElementsListenerManager webViewManager, AssistCore core) {
        this.rootTopic = rootTopic;
        this.screenManager = screenManager;
        this.webViewManager = webViewManager;
        this.core = core;
    }

    /**
     * Opens the input topic. Until it has opened, nothing is sent.
     */
    public void initialise() {
        // The subtopic carries the single metadata entry type=input.
        rootTopic.openSubtopic(new AEDMetadataImpl(new AEDMetadataEntry("type", "input")), new OnAEDTopicOpenedListener() {
            @Override
            public void onTopicOpened(AEDTopic topic) {
                topic.setListener(new AssistAEDParticipantJoinedListener() {
                    @Override
                    public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
                        // A joining agent missed earlier sends, so it gets the full list;
                        // forceSend bypasses the lastSentElements check.
                        postRefresh(true);
                    }

                    @Override
                    public void onMessageReceived(final byte[] message, AEDParticipant participant, AEDTopic topic) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Decoded and applied on the main thread, where the elements map
                                // is kept.
                                applyAgentMessage(new String(message, UTF_8));
                            }
                        });
                    }
                });
                // Published before the forced refresh, so sendMessage finds the topic open. A list
                // that failed to go earlier was never recorded in lastSentElements, so it goes
                // now.
                inputTopic = topic;
                postRefresh(true);
            }
        });
    }

    /**
     * Reads the fields again on each heartbeat of the service.
     */
    public void attachToService(AssistServiceController service) {
        service.addMessenger(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every other heartbeat sends only when the list has changed.
                refreshElements(msg.what == FORCE_REFRESH_MESSAGE);
            }
        }));
    }

    /**
     * Tells the agent when it clicks a text field. Never consumes the event, so the click still
     * reaches the application.
     */
    @Override
    public boolean onMouseEvent(MouseEvent mouseEvent) {
        // Only a button release counts as a click, and clicks are ignored while screen sharing is
        // paused.
        if (mouseEvent.getType() == MouseEventType.MOUSE_UP && !screenManager.isScreenSharePaused()) {
            final int x = mouseEvent.getX();
            final int y = mouseEvent.getY();
            // The coordinates are copied into finals and the view lookup is deferred to the main
            // thread, where views may be touched.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendElementClickedAt(x, y);
                }
            });
        }
        return false;
    }

    private void postRefresh(final boolean forceSend) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshElements(forceSend);
            }
        });
    }

    /**
     * Reads the fields of the current screen and sends them if they differ from those last sent,
     * or always when forceSend is set.
     */
    private void refreshElements(boolean forceSend) {
        Activity activity = core.getCurrentActivity();
        // Nothing is read or sent without an activity or while sharing is paused, and the previous
        // maps stay as they were.
        if (activity == null || screenManager.isScreenSharePaused()) {
            return;
        }

        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Built into new maps and swapped in at the end, so a field gone from the screen drops out
        // without being removed explicitly.
        Map<Integer, InputElement> foundElements = new LinkedHashMap<Integer, InputElement>();
        Map<View, InputElement> foundViewElements = new HashMap<View, InputElement>();
        List<WebView> foundWebViews = new ArrayList<WebView>();
        collectInputElements(decorView, foundElements, foundViewElements, foundWebViews);

        for (WebView webView : foundWebViews) {
            WebViewInputElements webViewElements = webViews.get(webView);
            // One wrapper is made per web view and then reused, so its page listener is registered
            // only once.
            if (webViewElements == null) {
                webViewElements = new WebViewInputElements(webView);
                webViews.put(webView, webViewElements);
            }
            // The page's fields arrive later through onNewInputElements, which calls
            // refreshElements again; until then the last reported ones are used.
            webViewElements.refresh();
            for (InputElement element : webViewElements.pageElements) {
                // Keyed by the page's ids; a page id equal to a native view's id replaces that
                // native field in elements.
                foundElements.put(element.getId(), element);
            }
        }
        // Web views no longer on screen are let go.
        for (Iterator<Map.Entry<WebView, WebViewInputElements>> iterator = webViews.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<WebView, WebViewInputElements> entry = iterator.next();
            // remove unregisters the page listener first, and the entry is dropped through the
            // iterator to avoid ConcurrentModificationException.
            if (!foundWebViews.contains(entry.getKey())) {
                entry.getValue().remove();
                iterator.remove();
            }
        }

        // Swapped in only after every web view is merged, so applyAgentMessage always sees a
        // complete map.
        elements = foundElements;
        viewElements = foundViewElements;
        sendElements(forceSend);
    }

    /**
     * Depth first. A view that is an input element is not searched further. Views without an id
     * get ids counting down from -2, which stay the same while the screen does.
     */
    private void collectInputElements(ViewGroup group, Map<Integer, InputElement> foundElements,
                                      Map<View, InputElement> foundViewElements, List<WebView> foundWebViews) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);

            // A hidden or private view is skipped together with all of its children.
            if (!view.isShown() || ScreenHelper.isPrivateTagSet(view)) {
                continue;
            }

            if (view instanceof WebView) {
                foundWebViews.add((WebView) view);
                // Web views are not searched; their fields come from the page.
                continue;
            }

            // An id-less view gets -2 minus the number of native fields found so far. For example,
            // with two fields already found it gets -4. The result is always below View.NO_ID,
            // which is -1.
            int id = view.getId() != View.NO_ID ? view.getId() : -2 - foundViewElements.size();
            InputElement element = InputElementCreator.createFromView(id, view);
            if (element != null) {
                foundElements.put(id, element);
                foundViewElements.put(view, element);
            } else if (view instanceof ViewGroup) {
                collectInputElements((ViewGroup) view, foundElements, foundViewElements, foundWebViews);
            }
        }
    }

    private void sendElements(boolean forceSend) {
        // Descriptors follow the insertion order of elements, which is native fields in tree order
        // and then the web fields, so the same screen gives the same JSON.
        JSONArray descriptors = new JSONArray();
        for (InputElement element : elements.values()) {
            descriptors.put(element.getDescriptor());
        }

        String elementsJson = descriptors.toString();
        if (forceSend || !elementsJson.equals(lastSentElements)) {
            // Kept only once sent, so a list that could not go yet is tried again.
            if (sendMessage("inputElements", "elements", descriptors)) {
                lastSentElements = elementsJson;
            }
        }
    }

    private void sendElementClickedAt(int x, int y) {
        Activity activity = core.getCurrentActivity();
        if (activity == null) {
            return;
        }

        // The views are listed topmost first; the first one that is a field decides.
        for (View view : ScreenHelper.getViewsAtLocation(activity, x, y)) {
            InputElement element = viewElements.get(view);
            if (element != null) {
                // A field that is not clickable still ends the search, so a field beneath it is
                // never reported.
                if (element.isClickable()) {
                    sendMessage("inputElementClicked", "element", element.getDescriptor());
                }
                return;
            }
        }
    }

    private void applyAgentMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            // Other types are ignored. A missing key throws JSONException, which is logged below.
            if ("inputElementChanged".equals(json.getString("type"))) {
                JSONObject descriptor = json.getJSONObject("element");
                // Looked up in the merged map, so the agent can set both native and web fields.
                InputElement element = elements.get(descriptor.getInt("index"));

                if (element != null) {
                    element.valueChangedRemotely(descriptor);
                } else {
                    Log.w(TAG, "No input element with index " + descriptor.getInt("index"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot read input message: " + message, e);
        }
    }

    /**
     * Sends {"type":type, key:value} on the input topic. Returns false when the topic is not open
     * yet.
     */
    private boolean sendMessage(String type, String key, Object value) {
        AEDTopic topic = inputTopic;
        if (topic == null) {
            return false;
        }

        try {
            JSONObject message = new JSONObject();
            message.put("type", type);
            message.put(key, value);
            // Sent as UTF-8, matching the decoding of the agent's messages.
            topic.sendMessage(message.toString().getBytes(UTF_8));
        } catch (JSONException e) {
            Log.e(TAG, "Cannot build input message " + type, e);
        }
        // True even when building the JSON failed, so sendElements then records the list as sent.
        return true;
    }

    /**
     * The fields of one web view, as its page last reported them. The page reports through the
     * callback the WebViewInputElementsListenerManager adds, so a web view the app did not add
     * there has no fields.
     */
    private final class WebViewInputElements implements WebViewInputElementsListener {
        private final InputtableWebViewWrapper wrapper;
        private final boolean supported;
        private List<InputElement> pageElements = new ArrayList<InputElement>();

        WebViewInputElements(WebView webView) {
            // The wrapper ties the web view to webViewManager, through which the page reports
            // back.
            wrapper = new InputtableWebViewWrapperImpl(webView, webViewManager);

            boolean added = true;
            try {
                // Throws IllegalArgumentException for a web view the app did not register, which
                // then stays unsupported and never reports fields.
                wrapper.addInputElementListener(this);
            } catch (IllegalArgumentException e) {
                added = false;
            }
            supported = added;
        }

        /**
         * Asks the page for its fields when it has not been asked since it loaded.
         */
        void refresh() {
            if (supported) {
                wrapper.refresh();
            }
        }

        void remove() {
            if (supported) {
                wrapper.removeInputElementListener(this);
            }
        }

        /**
         * Called by the page with {"descriptors":[descriptor, ...]}.
         */
        @Override
        public void onNewInputElements(final String inputElementsJSON) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Built fresh each time; if parsing fails partway, the elements read before
                    // the failure are kept.
                    List<InputElement> newElements = new ArrayList<InputElement>();
                    try {
                        JSONArray descriptors = new JSONObject(inputElementsJSON).getJSONArray("descriptors");
                        for (int i = 0; i < descriptors.length(); i++) {
                            newElements.add(InputElementCreator.createFromWebDescriptor(wrapper, descriptors.getJSONObject(i).toString()));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Cannot read the page's input elements", e);
                    }
                    pageElements = newElements;
                    // Not forced, so the list is sent only if the merged result differs from the
                    // last one sent.
                    refreshElements(false);
                }
            });
        }

        @Override
        public void onInputElementClicked(final String clickedElementDescriptor) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The page's descriptor is forwarded as it stands.
                        sendMessage("inputElementClicked", "element", new JSONObject(clickedElementDescriptor));
                    } catch (JSONException e) {
                        Log.e(TAG, "Cannot read the clicked input element", e);
                    }
                }
            });
        }

        @Override
        public void onInputElementChanged(final String changedElementDescriptor) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int index = new JSONObject(changedElementDescriptor).getInt("index");
                        // Only web fields are searched; if no field has that index, nothing is
                        // sent.
                        for (InputElement element : pageElements) {
                            if (element.getId() == index) {
                                ((WebInputElement) element).updateDescriptor(changedElementDescriptor, true);
                                // The page reports the user's changes; they are sent at once.
                                sendElements(false);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Cannot read the changed input element", e);
                    }
                }
            });
        }
    }
}
