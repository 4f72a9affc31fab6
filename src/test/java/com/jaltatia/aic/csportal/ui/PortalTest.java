package com.jaltatia.aic.csportal.ui;

import static com.jaltatia.aic.csportal.AndroidHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.CookieManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltatia.aic.csportal.AndroidHost;
import com.jaltatia.aic.csportal.R;
import com.jaltatia.aic.csportal.csportalapi.LoginRequest;
import com.jaltatia.aic.csportal.model.AICUser;
import com.jaltatia.aic.csportal.model.ChatMessageDataList;
import com.jaltatia.aic.csportal.model.ChatUserData;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import portal.PortalChat;
import portal.PortalServer;

/** The portal jobs, through the app's own classes against the portal stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    private PortalServer portal;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        portal = new PortalServer(0);
        // Written before the activity starts, since the login made at start sends the tenant and
        // user name from these settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefcsportalurl", portal.getBaseUrl())
                .putString("prefdynamiccontenturl", portal.getBaseUrl() + "/dynamiccontent/test.html")
                .putString("preftenant", "Bank").putString("prefusername", "Ann").commit();
        AndroidHost.serveBoundServices();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login is done once the cookie manager holds a cookie for the login path, so no test
        // runs alongside the start-up login.
        await(() -> CookieManager.getInstance().getCookie(portal.getBaseUrl() + "/csportal/v1/login") != null);
    }

    @After
    public void stop() throws Exception {
        portal.stop();
    }

    private Fragment shown() {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void open(int screen) {
        // Screen indexes used in these tests: 1 for chat, 2 for chat and callback, 4 for callback,
        // 6 for join us.
        activity.displayView(screen, null);
        shown();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private List<String> transcript() {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // When the current screen has no list the transcript is empty, so await can poll it from
        // any screen.
        ListAdapter lines = list == null ? null : list.getAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; lines != null && i < lines.getCount(); i++)
            texts.add(((ChatUserData) lines.getItem(i)).getMessage());
        return texts;
    }

    /** The message of the dialog with this title, once it shows. */
    private String dialogMessage(String title) throws InterruptedException {
        // Both the type and the title are checked, since another dialog, such as a date picker,
        // may be the latest when polling begins.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private PortalChat.Call lastCall() {
        List<PortalChat.Call> calls = portal.getChat().calls();
        return calls.get(calls.size() - 1);
    }

    /** Chat with a question, up to the agent Bob joining the call. */
    private PortalChat.Call chatWithAgent() throws InterruptedException {
        open(1);
        type(R.id.editText_chatquestion, "About my loan");
        click(R.id.Button_Start);
        await(() -> transcript().contains("Expected wait: under a minute"));
        PortalChat.Call call = lastCall();
        portal.getChat().agentJoin(call, "Bob");
        // The message input becomes enabled only once the agent has joined.
        await(() -> activity.findViewById(R.id.textChatMessage).isEnabled());
        return call;
    }

    @Test
    public void logsInAtStartAsGuestFromTheSettings() {
        // Exactly one login is made at start; its body carries the guest role, the tenant and user
        // name from the settings, and the language en.
        assertEquals(1, portal.logins.size());
        Map<String, Object> user = portal.logins.get(0);
        assertEquals("guest", user.get("userrole"));
        assertEquals("Bank", user.get("tenant"));
        assertEquals("en", user.get("language"));
        assertEquals("Ann", user.get("username"));
        open(4);
        // The callback screen's name field shows the user name from prefusername.
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.editText_name)).getText().toString());
    }

    @Test
    public void loginKeepsEachCookieThePortalSets() throws Exception {
        // A bare Jetty server on a free loopback port answers every request with two Set-Cookie
        // headers, so a client that kept only one of them would fail the assertion.
        Server login = new Server(new InetSocketAddress("127.0.0.1", 0));
        login.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) {
                response.addHeader("Set-Cookie", "JSESSIONID=s1; Path=/");
                response.addHeader("Set-Cookie", "ROUTE=r1; Path=/");
                base.setHandled(true);
            }
        });
        login.start();
        try {
            String base = "http://127.0.0.1:" + login.getConnectors()[0].getLocalPort();
            new LoginRequest(base, new AICUser()).loadDataFromNetwork();
            String cookies = CookieManager.getInstance().getCookie(base + "/csportal/v1/login");
            // The cookie string is the failure message, so a failing run shows what was stored.
            assertTrue(cookies, cookies.contains("JSESSIONID=s1") && cookies.contains("ROUTE=r1"));
        } finally {
            login.stop();
        }
    }

    @Test
    public void aTranscriptListReadsItsLinesFromAnArray() throws Exception {
        // chatmesglist is a JSON array, and each of its elements becomes a ChatUserData.
        ChatMessageDataList list = new ObjectMapper().readValue(
                "{\"callid\":\"call-1\",\"chatmesglist\":[{\"userType\":\"agent\",\"message\":\"Hi Ann\"}]}",
                ChatMessageDataList.class);
        assertEquals("Hi Ann", list.getMesglistChatUserData().get(0).getMessage());
    }

    @Test
    public void chatOpensTheTranscriptAndAnAgentJoiningEnablesInput() throws Exception {
        open(1);
        type(R.id.editText_chatquestion, "About my loan");
        click(R.id.Button_Start);
        // These four lines must be the whole transcript, in this order.
        await(() -> transcript().equals(List.of("Connected to the portal", "Your request: About my loan",
                "You are number 1 in the queue", "Expected wait: under a minute")));
        // Send stays disabled while no agent has joined.
        assertFalse(activity.findViewById(R.id.btnSend).isEnabled());
        assertEquals("Ann", lastCall().caller);
        await(() -> portal.pagesServed.get() == 1);

        // The agent joining enables the input, send and emoticon buttons together.
        portal.getChat().agentJoin(lastCall(), "Bob");
        await(() -> transcript().contains("Bob has joined the chat"));
        assertTrue(activity.findViewById(R.id.textChatMessage).isEnabled());
        assertTrue(activity.findViewById(R.id.btnSend).isEnabled());
        assertTrue(activity.findViewById(R.id.btnEmoticons).isEnabled());
    }

    @Test
    public void linesAndTypingPassBetweenCallerAndAgent() throws Exception {
        PortalChat.Call call = chatWithAgent();
        EditText input = (EditText) activity.findViewById(R.id.textChatMessage);
        // A key press in the input sends the typing notice; the text itself is then set directly
        // rather than typed.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
        type(R.id.textChatMessage, "Hello");
        click(R.id.btnSend);
        await(() -> call.received.containsAll(List.of("Ann is typing", "Ann: Hello", "Ann stopped typing")));
        assertEquals("", input.getText().toString());

        portal.getChat().agentTyping(call, true);
        TextView typing = (TextView) activity.findViewById(R.id.textView_typingstatus);
        // The agent's typing shows in the status view as Bob is Typing, and the view is emptied
        // once the agent stops.
        await(() -> typing.getText().toString().equals("Bob is Typing"));
        portal.getChat().agentSend(call, "Hi Ann");
        portal.getChat().agentTyping(call, false);
        await(() -> transcript().contains("Hi Ann") && typing.getText().length() == 0);
        // The caller's own line appears in the transcript as bare text, without the name prefix
        // the agent received.
        assertTrue(transcript().contains("Hello"));
    }

    @Test
    public void anEmoticonPickedInTheDialogShowsAsAnImage() throws Exception {
        chatWithAgent();
        click(R.id.btnEmoticons);
        // Item 0 of the emoticon grid inserts :) into the input, with one ImageSpan covering both
        // characters.
        AICEmoticonDialog emoticons = (AICEmoticonDialog) ShadowDialog.getLatestDialog();
        ((GridView) emoticons.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        shown();
        EditText input = (EditText) activity.findViewById(R.id.textChatMessage);
        assertEquals(":)", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, 2, ImageSpan.class).length);
    }

    @Test
    public void closeChatEndsTheCall() throws Exception {
        PortalChat.Call call = chatWithAgent();
        // clickMenuItem returns true when the item was found and handled; the positive button then
        // confirms closing.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.close_chat));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> transcript().contains("Ann ended the chat"));
        assertTrue(call.ended);
        // Send is disabled again after the chat ends.
        await(() -> !activity.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void chatAndCallbackOpensTheTranscript() throws Exception {
        open(2);
        type(R.id.editText_chatquestion, "Call me back");
        type(R.id.editText_callbackphonephone, "5550100");
        click(R.id.Button_Start);
        // await calls shown, which idles the looper each round, until the transcript screen
        // replaces the form.
        await(() -> shown() instanceof ChatTranscriptFragment);
        assertEquals("Call me back", lastCall().question);
        await(() -> transcript().contains("Your request: Call me back"));
    }

    /**
     * Runs in an Arabic locale for Egypt, yet the expected message keeps the same date and time
     * format as elsewhere.
     */
    @Test
    @Config(qualifiers = "ar-rEG")
    @SuppressWarnings("unchecked")
    public void callbackAndJoinUsReachThePortal() throws Exception {

        open(4);
        type(R.id.editText_callbackphonephone, "5550100");
        click(R.id.buttonDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 0 is January and appears as 01 in the message.
        date.updateDate(2030, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown();
        click(R.id.buttonTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown();
        Spinner zone = (Spinner) activity.findViewById(R.id.spinner_timezone);
        // Selects Europe/Paris by its position in the spinner's adapter.
        zone.setSelection(((ArrayAdapter<String>) zone.getAdapter()).getPosition("Europe/Paris"));
        click(R.id.Button_Submit);
        // The message joins the phone number, the date, the 24-hour time and the chosen zone.
        assertEquals("Callback to 5550100 scheduled for 2030/01/15 14:05 Europe/Paris",
                dialogMessage("Success Message"));

        // newCall makes a waiting call, and its handle serves as the join password.
        PortalChat.Call waiting = portal.getChat().newCall("Carl", "Loan terms");
        open(6);
        type(R.id.editText_joinsuspassword, waiting.handle);
        click(R.id.Button_Start);
        // The join is seen at both ends: Carl's call receives Ann joined, and the app shows the
        // joined chat.
        await(() -> waiting.received.contains("Ann joined"));
        await(() -> transcript().contains("You joined the chat of Carl"));
    }

    @Test
    public void answersToFormsLeftBeforeTheyCameAreDropped() throws Exception {
        // Each form is submitted and then left at once, before its answer can arrive.
        PortalChat.Call waiting = portal.getChat().newCall("Carl", "Loan terms");
        open(1);
        click(R.id.Button_Start);
        open(2);
        click(R.id.Button_Start);
        open(6);
        type(R.id.editText_joinsuspassword, waiting.handle);
        click(R.id.Button_Start);
        open(4);
        click(R.id.Button_Submit);
        open(4);
        click(R.id.Button_Submit);
        dialogMessage("Success Message");
        // The late answers leave the callback screen in place.
        assertTrue(shown() instanceof CallbackFragment);
        // Three calls in all: Carl's, plus one each from the chat and the chat-and-callback forms,
        // so joining and scheduling callbacks add none.
        assertEquals(3, portal.getChat().calls().size());
    }

    @Test
    public void anEmptyNameShowsThePortalsRefusal() throws Exception {
        open(1);
        type(R.id.editText_name, "");
        click(R.id.Button_Start);
        assertEquals("Please enter your name", dialogMessage("Error Message"));
    }
}
