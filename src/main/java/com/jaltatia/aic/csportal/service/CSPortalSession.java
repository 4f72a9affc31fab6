/*
 * Holds one CometD (Bayeux) conversation with the portal for a single call and translates between
 * chat commands and Bayeux messages. startComet builds the long-polling client once, adding a
 * Cookie header to each request, and starts the handshake; a successful handshake subscribes to
 * /service/csportalchat and publishes the open command. Outgoing commands publish maps with a
 * command key to that channel, most of them carrying the current call id. Incoming messages are
 * parsed to ChatMessageData and dispatched by event name, on the listener executor, to the
 * ChatEventHandler; that dispatch also updates the call id and connected flag that later commands
 * read.
 */
package com.jaltatia.aic.csportal.service;

import android.util.Log;
import android.webkit.CookieManager;

import com.jaltatia.aic.csportal.model.ChatMessageData;
import com.jaltatia.aic.csportal.model.ResponseMessage;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.cometd.client.transport.HttpClientTransport;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSPortalSession {
	private BayeuxClient mbayeuxClient;
	/**
	 * mcallID stays empty until a callConnected, callInitiated, callJoined or callReentered event
	 * supplies it, and callClose empties it again; callDisconnect uses its emptiness to choose
	 * between disconnecting and closing.
	 */
	private String mcallID,mcallHandle,mcallType,mPortalURL;
	final Logger mlog;
	private final HttpClient mhttpClient;
	private ChatEventHandler mchatEventHandler;
	private Executor mlistenerExecutor;
	/**
	 * Set true by callConnected and callJoined events, and false by callFailed and
	 * callDisconnected events and by callClose and callDisconnect.
	 */
	private boolean mChatConnected;

	/**
	 * Starts with an empty call id and no handler; the handle and type are kept for callJoin and
	 * postCallConnected.
	 */
	public CSPortalSession(String serverUrl, HttpClient httpClient,
			String loggerName,String strCallHandle,String strCallType) {
		super();
		mChatConnected = false;
		mcallID="";
		mcallHandle ="";
		mcallType="";
		mPortalURL = "";
		this.mhttpClient = httpClient;
		mlog = LoggerFactory.getLogger(loggerName);
		mchatEventHandler = null;
		mcallHandle = strCallHandle;
		mcallType = strCallType;
	}
	
	public boolean isChatConnected()
	{
		return mChatConnected;
	}
	/**
	 * URL, handler and executor are replaced on every call, but the Bayeux client is built only
	 * when none exists, so a second call reuses the existing connection with the new handler and
	 * executor.
	 */
	public void startComet(final ResponseMessage result, final String portalUrl ,final ChatEventHandler chatEventHandler ,final Executor listenerExecutor) {
		mPortalURL = portalUrl;
		mchatEventHandler = chatEventHandler;
		mlistenerExecutor = listenerExecutor;
		if(mbayeuxClient == null)
		{
		// customize runs for each request the transport sends, so the Cookie header reflects the
		// cookies current at that moment.
		final ClientTransport transport = new LongPollingTransport(null,
				mhttpClient) {
			@Override
			protected void customize(
					final org.eclipse.jetty.client.ContentExchange exchange) {
				super.customize(exchange);
				CookieManager cookiemgr = CookieManager.getInstance();
				
				final HttpClientTransport.CookieProvider cookieProvider = getCookieProvider();
				if (cookieProvider != null) {
					final StringBuilder builder = new StringBuilder();
					// Transport cookies are joined with "; ", so a=1 and c=3 give a=1; c=3.
					for (final HttpClientTransport.Cookie cookie : cookieProvider.getCookies()) {
						if (builder.length() > 0) {
							builder.append("; ");
						}
						builder.append(cookie.asString());
					}
					// Cookies the WebView stored for the login URL are appended after the
					// transport's, so a=1 plus b=2 from the WebView gives a=1; b=2; they are added
					// only when the transport has a cookie provider.
					String loginCookies = cookiemgr.getCookie(mPortalURL + "/csportal/v1/login");
					// The WebView holds no cookie for the login URL before a login has set one.
					if (loginCookies != null) {
						if (builder.length() > 0) {
							builder.append("; ");
						}
						builder.append(loginCookies);
					}
					// An empty result leaves the request with no Cookie header.
					if (builder.length() > 0) {
						exchange.setRequestHeader("Cookie",
								builder.toString());
					}
					Log.d("Cometd", "complete cookie for url : " + builder.toString());
				}

				Log.d("Cometd", "cookie for url : " + mPortalURL
						+ "/csportal/cometd" + " Cookie : "
						+ cookiemgr.getCookie(mPortalURL + "/csportal/cometd"));

			}
		};
		
		Log.d("Max network delay", String.valueOf(transport.getMaxNetworkDelay()));
		
		// The Bayeux endpoint is the portal URL plus /csportal/cometd, the same path the service
		// builds.
		mbayeuxClient = new BayeuxClient(mPortalURL + "/csportal/cometd",
				transport);
		
		//enables debug logging of the bayeux client
		mbayeuxClient.setDebugEnabled(true);
		
		final AtomicBoolean connected = new AtomicBoolean();
		
		// Both meta listeners are added before handshake() so that the first handshake and connect
		// replies are not missed.
		mbayeuxClient.getChannel("/meta/handshake").addListener(
				new ClientSessionChannel.MessageListener() {
					public void onMessage(ClientSessionChannel channel,
							Message message) {
						connected.set(false);
						_metaHandshake(message);

					}
				});
		
		mbayeuxClient.getChannel("/meta/connect").addListener(
				new ClientSessionChannel.MessageListener() {
					public void onMessage(ClientSessionChannel channel,
							Message message) {
						connected.set(message.isSuccessful());
						_metaConnect(message);

					}
				});
		
		// handshake returns without waiting; the result arrives through the /meta/handshake
		// listener.
		mbayeuxClient.handshake();
	  }
	}
	
	/**
	 * Called for every handshake reply, so each successful re-handshake subscribes again and sends
	 * another open command. The subscription is sent in a batch that completes before callConnect
	 * publishes, so the open command goes out after the subscribe.
	 */
	public void _metaHandshake(Message message) {
		if (message.isSuccessful()) {
			mbayeuxClient.batch(new Runnable() {
				public void run() {
					final ClientSessionChannel chatChannel = mbayeuxClient
							.getChannel("/service/csportalchat");
					chatChannel
							.subscribe(new ClientSessionChannel.MessageListener() {

								public void onMessage(
										ClientSessionChannel channel, Message message) {
									// Parsing happens on the CometD thread. Only the handling is
									// handed to the listener executor, so handler callbacks run
									// there. A message that does not map to ChatMessageData
									// parses to null and is dropped.
									final ChatMessageData chatEvent = parseChatMessage(message);
									if (chatEvent == null)
										return;
									mlistenerExecutor.execute(
					                new Runnable() {
					                    public void run() {
					                        	cometMsgReceived(chatEvent);

					                    }
					                }
					          );
								}

							});
				}
			});

			// Sending Call Connect to CSPortal
			this.callConnect();
		}
	}
	
	/**
	 * Parses the string form of the message data into ChatMessageData, using a new ObjectMapper on
	 * each call; a failed parse prints the stack trace and returns null, and the subscriber drops
	 * that message.
	 */
	public ChatMessageData parseChatMessage(Message message) {
		ChatMessageData chatEvent = null;
		Log.d("cometd recv message ", message.getJSON());
		ObjectMapper mapper = new ObjectMapper();
		try {
			// convert JSON string to ChatMessageData object
			chatEvent = mapper.readValue(message.getData().toString(),
					ChatMessageData.class);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d("Parsed Chat Event :", String.valueOf(chatEvent));
		return chatEvent;
	}
	/**
	 * Only logs: a failed /meta/connect is reported as a lost heartbeat, with no state change
	 * here.
	 */
	public void _metaConnect(Message message) {
		if (message.isSuccessful()) {
			Log.d("cometd connection", "Heartbeat back");

		} else {
			Log.d("cometd connection", "Heartbeat lost");
		}
	}
	/**
	 * Logs only the outcome of the publish; no handler is notified.
	 */
	public void publishMessageCallback(ClientSessionChannel channel,
			Message message) {
		if (message.isSuccessful()) {
			Log.d("Send message", "successful");
		} else {
			Log.d("Send message", "failed due to ");
		}

	}
	/**
	 * Sends the open command with the current time in epoch milliseconds and the default zone's
	 * offset from UTC in milliseconds at this instant, daylight saving included; a UTC+01:00 zone
	 * gives 3600000. It carries no call id.
	 */
	public void callConnect() {
		TimeZone timeZone = TimeZone.getDefault();
		int timezoneoffset = timeZone.getOffset(System.currentTimeMillis());
		Map<String, String> mapChatMesg = new HashMap<String, String>();
		mapChatMesg.put("command", "open");
		mapChatMesg.put("time", String.valueOf(System.currentTimeMillis()));
		mapChatMesg.put("timezoneoffset", String.valueOf(timezoneoffset));
		mbayeuxClient.getChannel("/service/csportalchat").publish(mapChatMesg);
		Log.d("cometd send callconnect", "send command open");
	}
	/**
	 * Asks the server to create a new call; the call id arrives later in a callInitiated event.
	 */
	public void callInitiate() {
		Map<String, String> mapChatMesg = new HashMap<String, String>();
		mapChatMesg.put("command", "callinitiate");

		mbayeuxClient.getChannel("/service/csportalchat").publish(mapChatMesg);
		Log.d("cometd send callconnect", "send command callinitiate");
	}
	/**
	 * Joins an existing call by handle; mcallID is sent as it stands, which is empty if no event
	 * has set it yet.
	 */
	public void callJoin() {
		Map<String, String> mapChatMesg = new HashMap<String, String>();
		mapChatMesg.put("command", "calljoin");
		mapChatMesg.put("callid", mcallID);
		mapChatMesg.put("callhandle", mcallHandle);
		mbayeuxClient.getChannel("/service/csportalchat").publish(mapChatMesg);
		Log.d("cometd send callJoin", "send command calljoin for callid: "
				+ mcallID + " call handle " + mcallHandle);
	}
	/**
	 * The reply to this publish goes to publishMessageCallback, which only logs it.
	 */
	public void chatSend(String chatmessage) {

		Map<String, String> mapChatMesg = new HashMap<String, String>();
		mapChatMesg.put("command", "chatsend");
		mapChatMesg.put("callid", mcallID);
		mapChatMesg.put("message", chatmessage);
		mbayeuxClient.getChannel("/service/csportalchat").publish(
				mapChatMesg, new ClientSessionChannel.MessageListener() {

					public void onMessage(ClientSessionChannel channel,
							Message message) {

						publishMessageCallback(channel, message);
					}

				});

		Log.d("cometd send chatSend",
				"send command chatsend for callid: " + mcallID);

	}
	/**
	 * The publish reply listener does nothing, so the outcome of this send is not reported.
	 */
	public void sendChatUrl(String strURL) {
		Map<String, String> mapChatMesg = new HashMap<String, String>();
		mapChatMesg.put("command", "chatsendurl");
		mapChatMesg.put("callid", mcallID);
		mapChatMesg.put("message", strURL);
		mbayeuxClient.getChannel("/service/csportalchat").publish(
				mapChatMesg, new ClientSessionChannel.MessageListener() {

					public void onMessage(ClientSessionChannel channel,
							Message message) {
					}

				});

		Log.d("cometd send sendChatUrl",
				"send command chatsendurl for callid: " + mcallID);
	}
	/**
	 * Without a call id there is no call to disconnect, so the session is closed instead.
	 * Otherwise the flag is cleared at once, and calldisconnect is sent only while the Bayeux
	 * client is not disconnected; the handler hears of it only through a later callDisconnected
	 * event from the server.
	 */
	public void callDisconnect() {
		if (mcallID.isEmpty()) {
			callClose();
		} else {
			mChatConnected = false;
			if(!mbayeuxClient.isDisconnected()){
				Map<String, String> mapChatMesg = new HashMap<String, String>();
				mapChatMesg.put("command", "calldisconnect");
				mapChatMesg.put("callid", mcallID);
				mbayeuxClient.getChannel("/service/csportalchat").publish(
						mapChatMesg);
				Log.d("send callDisconnect",
						"send command calldisconnect for callid: " + mcallID);
			}
		}

	}
	/**
	 * Sends close only while the Bayeux client is not disconnected, but always queues
	 * callCloseReceived on the listener executor and empties the call id, so the UI is told even
	 * when offline. Requires startComet to have run, because this uses the Bayeux client and the
	 * executor it sets.
	 */
	public void callClose() {
		mChatConnected = false;
		if (!mbayeuxClient.isDisconnected()) {
			Map<String, String> mapChatMesg = new HashMap<String, String>();
			mapChatMesg.put("command", "close");
			mbayeuxClient.getChannel("/service/csportalchat")
					.publish(mapChatMesg);
			Log.d("cometd send callClose", "send command close for callid: "
					+ mcallID);
		}
		mlistenerExecutor.execute(
		        new Runnable() {
		            public void run() {
		            	mchatEventHandler.callCloseReceived();
		            }
		        }
		  );

		mcallID = "";
	}
	
	/**
	 * Matching is case-insensitive: TYPING sends typingstate 1, NOTTYPING sends 0, and any other
	 * value sends nothing.
	 */
	public void sendTypingStatus(String typingStatusVar) {
		if (typingStatusVar.equalsIgnoreCase("TYPING")) {
			Map<String, String> mapChatMesg = new HashMap<String, String>();
			mapChatMesg.put("command", "typing");
			mapChatMesg.put("callid", mcallID);
			mapChatMesg.put("typingstate", "1");
			mbayeuxClient.getChannel("/service/csportalchat").publish(mapChatMesg);
		} else if (typingStatusVar.equalsIgnoreCase("NOTTYPING")) {
			Map<String, String> mapChatMesg = new HashMap<String, String>();
			mapChatMesg.put("command", "typing");
			mapChatMesg.put("callid", mcallID);
			mapChatMesg.put("typingstate", "0");
			mbayeuxClient.getChannel("/service/csportalchat").publish(mapChatMesg);
		}

	}
	/**
	 * A call type of joinus, in any case, joins the call named by the handle; any other type,
	 * empty included, initiates a new call.
	 */
	public void postCallConnected() {
		if (!(mcallType.isEmpty()) && mcallType.equalsIgnoreCase("joinus")) {
			this.callJoin();
		} else {
			this.callInitiate();
		}
	}
	
	/**
	 * Runs on the listener executor. Event names are matched case-insensitively, and unknown
	 * events are ignored. callConnected and callJoined set the call id and the connected flag,
	 * callInitiated sets only the id, and callReentered updates the id without notifying the
	 * handler. The sender argument is always an empty string, and urlparams is forwarded as the
	 * url for urlReceived and as the typing state for typingstatus.
	 */
	public void cometMsgReceived(final ChatMessageData chatEvent) {
		Log.d("cometd recv message ", chatEvent.getEvent());
		if(chatEvent.getEvent().equalsIgnoreCase("callConnected"))
		{
			mChatConnected = true;
			mcallID = chatEvent.getCallid();
			mchatEventHandler.callConnected(chatEvent.getCallid(),chatEvent.getChatmesg());
		}
		else if(chatEvent.getEvent().equalsIgnoreCase("callInitiated"))
		{
			mcallID = chatEvent.getCallid();
			mchatEventHandler.callInitiated(chatEvent.getCallid(),chatEvent.getChatmesg());
		}
		else if(chatEvent.getEvent().equalsIgnoreCase("callJoined"))
		{
			mChatConnected = true;
			mcallID = chatEvent.getCallid();
			mchatEventHandler.callJoined(chatEvent.getCallid(),chatEvent.getChatmesg());
		}
		else if(chatEvent.getEvent().equalsIgnoreCase("callFailed"))
		{
			mChatConnected = false;
			mchatEventHandler.callFailed(chatEvent.getPhrase());
		}
		else if(chatEvent.getEvent().equalsIgnoreCase("chatReceived"))
		{
			mchatEventHandler.chatReceived(chatEvent.getCallid(),"",chatEvent.getChatmesg());
		}
		else if(chatEvent.getEvent().equalsIgnoreCase("urlReceived"))
		{
			mchatEventHandler.urlReceived(chatEvent.getCallid(),"",chatEvent.getUrlparams(),chatEvent.getChatmesg());
		}
		else if(chatEvent.getEvent().equalsIgnoreCase("personEntered"))
		{
			mchatEventHandler.personEntered(chatEvent.getCallid(),chatEvent.getChatmesg());
		}
		else if(chatEvent.getEvent().equalsIgnoreCase("personLeft"))
		{
			mchatEventHandler.personLeft(chatEvent.getCallid(),chatEvent.getChatmesg());
		}
		else if(chatEvent.getEvent().equalsIgnoreCase("callDisconnected"))
		{
			mChatConnected = false;
			mchatEventHandler.callDisconnected(chatEvent.getCallid(),chatEvent.getChatmesg());
		}
		else if(chatEvent.getEvent().equalsIgnoreCase("typingstatus"))
		{
			mchatEventHandler.typingStatusReceived(chatEvent.getCallid(),chatEvent.getUrlparams(),chatEvent.getPhrase());
		}
		else if (chatEvent.getEvent().equalsIgnoreCase("callWrapped"))
		{
			mchatEventHandler.callWrapped(chatEvent.getCallid(),chatEvent.getUrlparams());
		}
		else if (chatEvent.getEvent().equalsIgnoreCase("callReentered"))
		{
			mcallID = chatEvent.getCallid();
		}
		else if (chatEvent.getEvent().equalsIgnoreCase("ewt"))
		{
			// ewt and qpos events are passed on to the handler as ordinary chatReceived messages.
			chatEvent.getChatmesg().setMessage(chatEvent.getChatmesg().getMessage());
			mchatEventHandler.chatReceived(chatEvent.getCallid(),"",chatEvent.getChatmesg());
		}
		else if (chatEvent.getEvent().equalsIgnoreCase("qpos"))
		{
			chatEvent.getChatmesg().setMessage(chatEvent.getChatmesg().getMessage());
			mchatEventHandler.chatReceived(chatEvent.getCallid(),"",chatEvent.getChatmesg());
		}
	}
	
	/**
	 * Disconnects only if startComet has built a client; the client object is kept, so startComet
	 * will not build a new one for this session.
	 */
	public void stopComet() {
		if (mbayeuxClient != null) {
			mbayeuxClient.disconnect();
		}
	}
	
	/**
	 * Ending the session only stops the CometD connection; the call id and connected flag are left
	 * as they are.
	 */
	public void endSession() {
		stopComet();
	}

}
