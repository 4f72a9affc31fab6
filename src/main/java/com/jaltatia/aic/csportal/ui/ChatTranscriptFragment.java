/*
 * Shows a live chat transcript and drives it through a bound CSPortalChatService. onCreate reads
 * the call handle and type from the ResponseMessage argument. onViewCreated wires the input
 * widgets and binds the service. Once the service connects, startChat runs unless a chat is
 * already connected, and it passes this fragment as the ChatEventHandler plus an executor that
 * posts work to the UI thread. The event callbacks append ChatUserData items to the list adapter
 * and switch the input widgets and the end-chat menu item on or off. Key presses send typing
 * status, and emoticon codes in the input box are drawn as ImageSpans.
 */
package com.jaltatia.aic.csportal.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatia.aic.csportal.R;
import com.jaltatia.aic.csportal.model.ChatUserData;
import com.jaltatia.aic.csportal.model.ResponseMessage;
import com.jaltatia.aic.csportal.service.CSPortalChatService;
import com.jaltatia.aic.csportal.service.ChatEventHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment showing the live chat transcript and handling chat events.
 */
public  class ChatTranscriptFragment extends Fragment implements ChatEventHandler {
	private TextView mtypingStatusview;
	private Button btnSend, btnEmoticons;
	private EditText mtextChatMessage;
	/**
	 * Both call fields start empty and onCreate replaces a missing map value with "", so
	 * afterwards they are never null.
	 */
	private String mCallHandle = "";
	private String mCallType = "";
	private ListView listView;
	private ChatArrayAdapter chatArrayAdapter;
	private ResponseMessage mResponseResult;
	private OnFragmentInteractionListener mListener;
	private Menu mmenuOptions;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the event handlers and
	 * button listeners reach the service through this field.
	 */
	private CSPortalChatService csportalChatService;

	private boolean mIsBound;
	/**
	 * A cancelled java.util.Timer cannot schedule again, so the key listener builds a fresh Timer
	 * each time instead of reusing this one.
	 */
	private Timer m_typingtimer = new Timer();

	public final static Spannable.Factory spannableFactory = Spannable.Factory
			.getInstance();

	/**
	 * Maps a literal-match pattern to a drawable id; it is a HashMap, so addSmiles visits the
	 * patterns in no fixed order.
	 */
	public final static Map<Pattern, Integer> emoticons = new HashMap<Pattern, Integer>();


	static {
		addPattern(emoticons, ":)", R.drawable.ic_emot_smile);
		addPattern(emoticons, ":(", R.drawable.ic_emot_sad);
		addPattern(emoticons, ":@", R.drawable.ic_emot_angry);
		addPattern(emoticons, "?-|", R.drawable.ic_emot_ponder);
		addPattern(emoticons, ":-<", R.drawable.ic_emot_sad);
		addPattern(emoticons, ":o", R.drawable.ic_emot_surprised);
		addPattern(emoticons, ":|", R.drawable.ic_emot_disappointed);
		addPattern(emoticons, ":U", R.drawable.ic_emot_thankyou);
		addPattern(emoticons, "(^)", R.drawable.ic_emot_thumbsup);
		addPattern(emoticons, ":8", R.drawable.ic_emot_holdon);
		addPattern(emoticons, ":-D", R.drawable.ic_emot_grin);
		addPattern(emoticons, "x-)", R.drawable.ic_emot_knockedout);
		addPattern(emoticons, ":-)", R.drawable.ic_emot_smiley);
		addPattern(emoticons, "8-|", R.drawable.ic_emot_tired);
		addPattern(emoticons, ";)", R.drawable.ic_emot_wink);
	}

	private static void addPattern(Map<Pattern, Integer> map, String smile,
								   int resource) {
		// Pattern.quote makes characters such as ?, (, ^ and | match literally, so "(^)" matches
		// only those three characters.
		map.put(Pattern.compile(Pattern.quote(smile)), resource);
	}

	/**
	 * For each pattern and each match, ImageSpans lying wholly inside the match are removed and
	 * replaced by a new one. If any span reaches outside the match, the match is skipped. Returns
	 * true if at least one span was set; for "hi :)" the ":)" match at 3..5 gets a smile span.
	 */
	public static boolean addSmiles(Context context, Spannable spannable,int height) {
		boolean hasChanges = false;
		for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
			Matcher matcher = entry.getKey().matcher(spannable);
			while (matcher.find()) {
				boolean set = true;
				for (ImageSpan span : spannable.getSpans(matcher.start(),
						matcher.end(), ImageSpan.class))
					if (spannable.getSpanStart(span) >= matcher.start()
							&& spannable.getSpanEnd(span) <= matcher.end())
						spannable.removeSpan(span);
					else {
						set = false;
						break;
					}
				if (set) {
					hasChanges = true;
					Drawable d = context.getResources().getDrawable(entry.getValue());
					// A square of height by height pixels, so each icon is as tall as the text
					// line passed in.
					d.setBounds(0, 0, height, height);
					spannable.setSpan(new ImageSpan(d),matcher.start(), matcher.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return hasChanges;
	}

	/**
	 * Wraps the text in a new Spannable from the shared factory and ignores whether any emoticon
	 * was found.
	 */
	public static Spannable getSmiledText(Context context, CharSequence text,int height) {
		Spannable spannable = spannableFactory.newSpannable(text);
		addSmiles(context, spannable,height);
		return spannable;
	}

	// Executor to run stuff on UI thread.
	private final Executor uiExecutor = new Executor() {
		public void execute(Runnable command) {
			// Runs the command on the hosting activity's UI thread; this is the executor handed to
			// the service in startChat.
			getActivity().runOnUiThread(command);
		}
	};

	public static ChatTranscriptFragment newInstance(ResponseMessage result) {
		ChatTranscriptFragment fragment = new ChatTranscriptFragment();
		Bundle args = new Bundle();
		// Stored as a Serializable under "ResponseMessage", the same key getResponseResult reads
		// back.
		args.putSerializable("ResponseMessage", result);
		fragment.setArguments(args);
		return fragment;
	}

	public ResponseMessage getResponseResult() {
		return (ResponseMessage) getArguments().getSerializable(
				"ResponseMessage");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the end-chat item exists for enableMenuItem.
		setHasOptionsMenu(true);
		mResponseResult = getResponseResult();
		// The map values under "callHandle" and "type" are cast to String; a value of another type
		// would throw ClassCastException here.
		@SuppressWarnings("unchecked")
		Map<String, Object> resultmap = (Map<String, Object>) mResponseResult
				.getMapdata();

		mCallHandle = (String) resultmap.get("callHandle");
		mCallType = (String) resultmap.get("type");
		if (mCallHandle == null) {
			mCallHandle = "";
		}

		if (mCallType == null) {
			mCallType = "";
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_chat, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chatmenu, menu);
		super.onCreateOptionsMenu(menu, inflater);
		// Kept so enableMenuItem can find close_chat later; enableMenuItem needs this to have run
		// first.
		mmenuOptions = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.close_chat:
				endChat();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}



	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	/**
	 * Hides and disables the end-chat item together, so it is either usable and shown or gone.
	 */
	private void enableMenuItem(boolean bEnable) {
		MenuItem endChatMenuItem = mmenuOptions
				.findItem(R.id.close_chat);
		endChatMenuItem.setEnabled(bEnable);
		endChatMenuItem.setVisible(bEnable);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mtypingStatusview = (TextView) getView().findViewById(
				R.id.textView_typingstatus);

		// Looked up through the activity rather than this fragment's view.
		listView = (ListView) getActivity().findViewById(R.id.list);
		mtextChatMessage = (EditText) getView().findViewById(
				R.id.textChatMessage);
		mtextChatMessage.setOnKeyListener(new View.OnKeyListener() {
			// Runs for every key event (down and up alike). It sends TYPING and restarts a 3000 ms
			// timer whose task sends NOTTYPING. Returning false lets the EditText still handle the
			// key.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				csportalChatService.sendTypingStatus("TYPING");
				m_typingtimer.cancel();
				m_typingtimer.purge();
				m_typingtimer = new Timer();
				m_typingtimer.schedule(new clearTypingStatus(), 3000);
				return false;
			}
		});

		chatArrayAdapter = new ChatArrayAdapter(getActivity(),
				R.layout.chat_item_rcv);
		listView.setAdapter(chatArrayAdapter);
		// ALWAYS_SCROLL keeps the newest item in view; the observer below also moves the selection
		// to the last row.
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setAdapter(chatArrayAdapter);

		// to scroll the list view to bottom on data change
		chatArrayAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// Selects the last row, index count minus one.
				listView.setSelection(chatArrayAdapter.getCount() - 1);
			}
		});

		btnSend = (Button) getView().findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("Sending chat message", mtextChatMessage.getText()
						.toString());
				String strChatMessage = mtextChatMessage.getText().toString();
				csportalChatService.sendChat(strChatMessage);
				mtextChatMessage.setText("");
				// After a send, NOTTYPING goes out at once and the pending timer is cancelled.
				typingStatusTimer();
			}
		});

		btnEmoticons = (Button) getView().findViewById(R.id.btnEmoticons);
		btnEmoticons.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showEmoticons();
			}
		});

		// Input stays disabled until agentAvailable or personEntered calls canTypeMessage(true).
		mtextChatMessage.setEnabled(false);
		btnSend.setEnabled(false);
		btnEmoticons.setEnabled(false);
		int[] location = new int[2];
		Button button =  (Button)getActivity().findViewById(R.id.btnEmoticons);
		button.getLocationOnScreen(location);

		//Bind to CSPortal Chat Service
		Intent intent = new Intent(getActivity(),CSPortalChatService.class);
		// mIsBound is true from the bind on, so onDestroyView unbinds even before
		// onServiceConnected has come.
		mIsBound = getActivity().bindService (intent,mConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Runs on the Timer's own thread when 3000 ms pass with no key event.
	 */
	class clearTypingStatus extends TimerTask {
		@Override
		public void run() {
			typingStatusTimer();
		}
	}

	@Override
	public void callConnected(String CallID, ChatUserData chatMessage) {
		enableMenuItem(true);
		addTranscript(chatMessage);
		csportalChatService.postCallConnected();
	}

	@Override
	public void callJoined(String CallID, ChatUserData chatMessage) {
		enableMenuItem(true);
		personEntered(CallID,chatMessage);
	}

	@Override
	public void callInitiated(String CallID, ChatUserData chatMessage) {
		addTranscript(chatMessage);
	}

	@Override
	public void callReentered(String CallID, ChatUserData chatMessage,boolean bAgentAvailable) {
	}

	@Override
	public void callFailed(String displayMessage) {
		enableMenuItem(false);
		csportalChatService.callClose();
		csportalChatService.endSession();

	}

	@Override
	public void agentAvailable() {
		canTypeMessage(true);
	}

	@Override
	public void chatReceived(String CallID,String source, ChatUserData chatMessage) {
		addTranscript(chatMessage);
	}

	@Override
	public void urlReceived(String CallID,String source, String url, ChatUserData chatMessage) {
		addTranscript(chatMessage);
	}

	@Override
	public void callWrapped(String CallID, String wrapURL) {
	}

	@Override
	public void callDisconnected(String CallID, ChatUserData chatMessage) {
		addTranscript(chatMessage);
		enableMenuItem(false);
		csportalChatService.callClose();
	}

	@Override
	public void callCloseReceived() {
		canTypeMessage(false);
		enableMenuItem(false);
	}

	@Override
	public void personEntered(String CallID,ChatUserData chatMessage) {
		addTranscript(chatMessage);
		canTypeMessage(true);
	}

	@Override
	public void personLeft(String CallID,ChatUserData chatMessage) {
		addTranscript(chatMessage);
	}

	@Override
	public void typingStatusReceived(String CallID,String typingState, String displayMessage) {
		String message = "";
		if (typingState.equalsIgnoreCase("1")) {
			if (!displayMessage.isEmpty()) {
				message = displayMessage + " is Typing";
			}
			mtypingStatusview.setText(message);
		} else {
			mtypingStatusview.setText(message);
		}
	}

	/**
	 * Sends NOTTYPING and cancels the current timer; the next key press makes a new one.
	 */
	private void typingStatusTimer() {
		csportalChatService.sendTypingStatus("NOTTYPING");
		m_typingtimer.cancel();
		m_typingtimer.purge();

	}

	public void endChat() {
		// Asks before closing; only Yes calls callDisconnect, and No just dismisses the dialog.
		new AlertDialog.Builder(mtypingStatusview.getContext())
				.setMessage("Are you sure you want to close chat ?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Log.d("Sending End chat", "Closing Chat");
								csportalChatService.callDisconnect();

							}
						})
				.setNegativeButton("No", null).show();
	}

	/**
	 * When the dialog closes, a chosen emoticon code is appended. The whole text is redrawn with
	 * icons at the EditText's line height, and the cursor is moved to the end. A null code leaves
	 * the text as it is.
	 */
	private void showEmoticons() {
		final AICEmoticonDialog dlg = new AICEmoticonDialog(getActivity());
		dlg.show();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				String prevStr = mtextChatMessage.getText().toString();

				String strEmoticon = dlg.getEmoticonString();
				if (strEmoticon != null) {
					prevStr = prevStr + strEmoticon;
					// Display text with emoticons
					mtextChatMessage.setText(getSmiledText(mtextChatMessage
							.getContext(), prevStr, mtextChatMessage.getLineHeight()));
					int position = mtextChatMessage.length();
					Editable etext = mtextChatMessage.getText();
					Selection.setSelection(etext, position);
				}
			}
		});

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onDestroyView() {
		// The timer is stopped before unbinding so no pending task sends typing status afterwards.
		m_typingtimer.cancel();
		if (mIsBound) {
			getActivity().unbindService(mConnection);
			mIsBound = false;
		}
		super.onDestroyView();
	}


	/**
	 * Enables or disables the text box, Send and Emoticons buttons as one group.
	 */
	public void canTypeMessage(boolean bAllowType) {
		mtextChatMessage.setEnabled(bAllowType);
		btnSend.setEnabled(bAllowType);
		btnEmoticons.setEnabled(bAllowType);
	}

	private void addTranscript(ChatUserData chatMessage) {
		chatArrayAdapter.add(chatMessage);
	}

	/**
	 * Callback for interaction events from this fragment.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * Opens the service session first, then queues startChat on the service's execute. It passes
	 * the ResponseMessage, the portal URL from MainActivity, this fragment as handler and the
	 * UI-thread executor.
	 */
	protected void startChat(final String strCallHandle, final String strCallType) {

		csportalChatService.startSession("csportalservice",strCallHandle,strCallType);
		csportalChatService.execute(new Runnable() {
			@Override
			  public void run() {
				  csportalChatService.startChat(mResponseResult, ((MainActivity)getActivity()).getCSPortalURL(),ChatTranscriptFragment.this,uiExecutor);
			}
		});
	}


	private ServiceConnection mConnection = new ServiceConnection() {

	    public void onServiceConnected(ComponentName className, 
	            IBinder service) {
	    	// The LocalBinder cast holds only for an in-process binding to CSPortalChatService.
	    	csportalChatService = ((CSPortalChatService.LocalBinder)service).getService();
	        mIsBound = true;
			if (mIsBound) {
				// Start the chat if the service has no chat connected yet
				if (csportalChatService.isChatConnected() == false) {
					startChat(mCallHandle, mCallType);
				}
			}
	    }

	    // Clears the binding state and service reference and shows a short toast.
	    public void onServiceDisconnected(ComponentName className) {
	    	// Called when the connection with the service has been lost

			mIsBound = false;
			csportalChatService = null;
			Toast.makeText(getActivity(), R.string.local_service_disconnected,
					Toast.LENGTH_SHORT).show();
	    }
	};

}
