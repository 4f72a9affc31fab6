/*
 * Checks the form data the app sends to the agent on the root topic's input subtopic, both for the
 * chat screen's native fields and for a WebView page. The elements helper reads the subtopic's
 * messages until one reports the wanted value for a field, and change sends the agent's
 * inputElementChanged messages to the app. For the WebView, no JavaScript runs, so the test plays
 * the page by calling the registered JavaScript interface directly. It checks the scripts the app
 * loads through loadUrl in their place.
 */
package com.mivotor.assist.sdk.core;

import static com.jaltatia.aic.csportal.AndroidHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jaltatia.aic.csportal.R;
import com.mivotor.assist.sdk.web.WebViewInputElementsListener;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Form input as the agent sees it on the "input" subtopic of the root topic: the current screen's
 * fields and their values, the values the agent sets, and the user's own changes.
 */
@RunWith(RobolectricTestRunner.class)
public class FormInputTest extends SupportSessionHarness {

    @Test
    public void agentSeesTheChatFormSetsItsFieldsAndGetsTheUsersChanges() throws Exception {
        startSupport("WebRTC Call");
        allowScreenShare();
        // The Event held here gives the subtopic whose messages both tests read and on which they
        // send.
        Event input = agent.await("opened 0 input");
        clickGrid("Chat");

        // Native fields are reported with their view id as the index; the name field starts with
        // the value Guest.
        JSONArray form = elements(input, R.id.editText_name, "label", "Name");
        assertEquals("{\"index\":" + R.id.editText_name + ",\"type\":\"text\",\"label\":\"Name\",\"value\":\"Guest\"}", find(form, R.id.editText_name).toString());
        assertEquals("Question", find(form, R.id.editText_chatquestion).getString("label"));
        assertEquals("Email", find(form, R.id.editText_email).getString("label"));
        assertEquals(false, find(form, R.id.checkBox_emailtranscript).get("checked"));

        // put changes the found JSONObject in place and returns it, so the agent sends the whole
        // element with only one key changed.
        change(input, find(form, R.id.editText_name).put("value", "Ann"));
        change(input, find(form, R.id.checkBox_emailtranscript).put("checked", true));
        EditText nameField = activity.findViewById(R.id.editText_name);
        CheckBox transcript = activity.findViewById(R.id.checkBox_emailtranscript);
        await(() -> nameField.getText().toString().equals("Ann") && transcript.isChecked());

        ((EditText) activity.findViewById(R.id.editText_email)).setText("ann@example.com");
        elements(input, R.id.editText_email, "value", "ann@example.com");
    }

    @Test
    public void aWebViewsFieldsComeThroughItsPageAndTheAgentsChangeGoesToThePage() throws Exception {
        startSupport("WebRTC Call");
        allowScreenShare();
        Event input = agent.await("opened 0 input");
        List<String> urls = new CopyOnWriteArrayList<>();
        // loadUrl is overridden to record every URL the app loads into the page, which is how its
        // injected scripts are seen.
        WebView page = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                urls.add(url);
                super.loadUrl(url);
            }
        };
        page.getSettings().setJavaScriptEnabled(true);
        // The page is registered with the manager before it loads, so the app injects its scripts
        // and asks for the fields.
        WebViewInputElementsListenerManager.getInstance().addSupportedWebView(page);
        page.loadData("<input name=\"q\" value=\"a\">", "text/html", null);
        ((ViewGroup) activity.findViewById(R.id.frame_container)).addView(page);

        await(() -> urls.contains("javascript:getInputElementsWhenLoaded()"));
        // The tracking script is loaded first and the updateElements script second, before the
        // request for the fields.
        assertTrue(urls.get(0).startsWith("javascript:/* Assist input tracking") && urls.get(1).contains("window.updateElements = "));
        // Robolectric runs no JavaScript: the page's report goes to the object it would call.
        WebViewInputElementsListener callback = (WebViewInputElementsListener) shadowOf(page).getJavascriptInterface("inputElementsCallback");
        // This JSON has the shape the page would report: descriptors, each with an index, type,
        // label and value.
        callback.onNewInputElements("{\"descriptors\":[{\"index\":0,\"type\":\"text\",\"label\":\"q\",\"value\":\"a\"}]}");
        JSONObject field = find(elements(input, 0, "value", "a"), 0);

        change(input, field.put("value", "b"));
        // field already holds the value b at this point, so the page must receive exactly that
        // element's JSON text inside updateElements.
        await(() -> urls.contains("javascript:updateElements({\"descriptors\":[" + field + "]})"));
        // A change reported by the page itself, to c, must reach the agent as inputElements.
        callback.onInputElementChanged(field.put("value", "c").toString());
        elements(input, 0, "value", "c");
    }

    /** An inputElementChanged message from the agent. */
    private void change(Event input, JSONObject element) throws Exception {
        // The body is UTF-8 JSON with type inputElementChanged and the whole element.
        input.topic.sendMessage(new JSONObject().put("type", "inputElementChanged").put("element", element).toString().getBytes("UTF-8"));
    }

    /**
     * Waits for an inputElements message whose field with the given index has the given value under
     * key. The input topic's messages are JSON with no type in front; the agent names them by their
     * first two bytes.
     */
    private JSONArray elements(Event input, int index, String key, Object value) throws Exception {
        // Reads the subtopic's messages in turn, skipping any without the wanted value; every
        // message must still be of type inputElements.
        while (true) {
            JSONObject message = new JSONObject(new String(agent.await("message " + input.topic.getId() + " ").payload, "UTF-8"));
            assertEquals("inputElements", message.getString("type"));
            JSONObject element = find(message.getJSONArray("elements"), index);
            // opt gives null for a missing key, so the equals check fails and the loop goes on.
            if (element != null && value.equals(element.opt(key)))
                return message.getJSONArray("elements");
        }
    }

    /**
     * Returns null when no element has that index, and callers that use the result then fail.
     */
    private static JSONObject find(JSONArray elements, int index) throws Exception {
        for (int i = 0; i < elements.length(); i++)
            if (elements.getJSONObject(i).getInt("index") == index)
                return elements.getJSONObject(i);
        return null;
    }
}
