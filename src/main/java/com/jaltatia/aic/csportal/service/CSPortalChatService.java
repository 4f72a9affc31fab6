/*
 * Android bound service that owns one shared Jetty HTTP client and at most one CSPortalSession,
 * and forwards UI requests to that session. Clients bind, get the instance through LocalBinder,
 * call startSession to create the session, then call startChat to open the CometD connection
 * before sending any chat command. Each session command is queued on a single-thread executor, so
 * commands run one at a time, in call order, off the caller's thread. If a queued command throws,
 * it is logged and the main activity is brought up in a new task. onDestroy ends the session, then
 * shuts down the executor and the HTTP client.
 */
package com.jaltatia.aic.csportal.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jaltatia.aic.csportal.R;
import com.jaltatia.aic.csportal.model.ResponseMessage;
import com.jaltatia.aic.csportal.ui.MainActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class CSPortalChatService extends Service{
	protected static final String LOG_TAG = "CSPortalChatService";
    /**
     * Single thread, so queued session commands never overlap and run in submission order; both
     * execute and executeNotifyError use it.
     */
    private final ExecutorService mnetworkingExecutor = Executors.newSingleThreadExecutor();
    /**
     * Replaced by startSession and cleared by endCurrentSession; volatile so a session set on one
     * thread is seen by callers on another.
     */
    private volatile CSPortalSession mcsportalSession = null;
    private final IBinder serviceBinder = new LocalBinder();
    /**
     * One client shared by every session this service creates; it is started in the constructor
     * and stopped only in onDestroy.
     */
    private final HttpClient mhttpClient;
    /**
     * Returned from onBind so local clients can call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public CSPortalChatService getService() {
            return CSPortalChatService.this;
        }
    }

    /**
     * Sets a 30 s connect timeout, a 35 s exchange timeout and a fixed pool of exactly five daemon
     * threads (min equals max) named after this class. A start failure is rethrown unchecked, so
     * the service cannot be created without a running client.
     */
    public CSPortalChatService() {
		super();
		
		//initialize the jetty http client
		 mhttpClient = new HttpClient();
		 mhttpClient.setConnectTimeout(30000);
	     mhttpClient.setTimeout(35000);
	     final QueuedThreadPool threadPool = new QueuedThreadPool();
	     threadPool.setMinThreads(5);
	     threadPool.setMaxThreads(5);
	     threadPool.setDaemon(true);
	     threadPool.setName(CSPortalChatService.class.getSimpleName()
	          + ".mhttpClient");
	     mhttpClient.setThreadPool(threadPool);

	        try {
	            mhttpClient.start();
	        } catch (final Exception e) {
	            throw new RuntimeException(e);
	        }
		
	}
	@Override
	public void onDestroy() 
	{
        // The session is ended before the HTTP client is stopped, because its Bayeux client sends
        // through mhttpClient.
        if(mcsportalSession != null)
        {
           mcsportalSession.endSession(); 
        }
        // shutdown still runs commands already queued but accepts no new ones.
        mnetworkingExecutor.shutdown();

        try {
            mhttpClient.stop();
        } catch (final Exception e) {
            Log.e(LOG_TAG, "Error on stopping mhttpClient", e);
        }
        // destroy runs after stop whether or not stop threw.
        mhttpClient.destroy();
        super.onDestroy();
	}
	@Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }
	
	/**
	 * Any previous session is ended synchronously first. The base URL comes from preference key
	 * prefcsportalurl, falling back to the csportal_url resource, and gets /csportal/cometd
	 * appended, so a base of X becomes X/csportal/cometd. The new session only records the handle
	 * and type; no network traffic starts until startChat.
	 */
	public void startSession(String serviceName,String strCallHandle,String strCallType)
	    {
		endCurrentSession();
		
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String mCSPortalURL = sharedPrefs.getString("prefcsportalurl",  this.getResources().getString(R.string.csportal_url));
		mCSPortalURL = mCSPortalURL + "/csportal/cometd";
		mcsportalSession = new CSPortalSession(mCSPortalURL,  mhttpClient, LOG_TAG,strCallHandle,strCallType);
	}
	
	public boolean isChatConnected() 
	{
       // Returns false when no session exists.
       return (mcsportalSession == null)?false:mcsportalSession.isChatConnected();
	}
	
	/**
	 * Unlike endSession, this runs on the caller's thread and also drops the session reference.
	 */
	public void endCurrentSession(){
		if(mcsportalSession != null)
		{
			mcsportalSession.endSession();
			mcsportalSession = null;
		}
	}
	
	public void startChat(final ResponseMessage result, final String portalUrl ,final ChatEventHandler chatEventHandler,final Executor listenerExecutor) {
		// The session is captured at call time, so a task already queued keeps its session even if
		// startSession replaces it before the task runs.
		final CSPortalSession session = mcsportalSession;
		executeNotifyError(
                new Runnable() {
                    @Override
                    public void run() {
                    	session.startComet(result,portalUrl,chatEventHandler,listenerExecutor);
                    }
                }
        );
	}
	
	public void sendTypingStatus(final String typingStatusVar)
	{
		final CSPortalSession session = mcsportalSession;
		executeNotifyError(
                new Runnable() {
                    @Override
                    public void run() {
                    	session.sendTypingStatus(typingStatusVar);
                    }
                }
        );
	}
	
	public void sendChat(final String chatmessage) {
		final CSPortalSession session = mcsportalSession;
		executeNotifyError(
                new Runnable() {
                    @Override
                    public void run() {
                    	session.chatSend(chatmessage);
                    }
                }
        );
	}
	
	public void postCallConnected() {
		final CSPortalSession session = mcsportalSession;
		executeNotifyError(
                new Runnable() {
                    @Override
                    public void run() {
                    	session.postCallConnected();
                    }
                }
        );
	}
	
	public void callClose(){
		final CSPortalSession session = mcsportalSession;
		executeNotifyError(
                new Runnable() {
                    @Override
                    public void run() {
                    	session.callClose();
                    }
                }
        );
	}
	
	/**
	 * This call is queued and leaves mcsportalSession set, so isChatConnected and later commands
	 * still reach this session.
	 */
	public void endSession(){
		final CSPortalSession session = mcsportalSession;
		executeNotifyError(
                new Runnable() {
                    @Override
                    public void run() {
                    	session.endSession();
                    }
                }
        );
	}
	
	public void callDisconnect() {
		final CSPortalSession session = mcsportalSession;
		executeNotifyError(
                new Runnable() {
                    @Override
                    public void run() {
                    	session.callDisconnect();
                    }
                }
        );
	}
	
	/**
	 * Runs r on the same networking thread as the session commands, but exceptions from r are not
	 * caught here.
	 */
	public void execute(final Runnable r) {
        mnetworkingExecutor.execute(
            new Runnable() {
                public void run() {
                    r.run();
                }
            }
        );
    }
	
	  /**
	   * Wraps r so that any Exception it throws is logged and MainActivity is started;
	   * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a service, not from an
	   * activity.
	   */
	  private void executeNotifyError(final Runnable r) {
	        mnetworkingExecutor.execute(
	                new Runnable() {
	                    public void run() {
	                        try {
	                            r.run();
	                        } catch (Exception e) {
	                            Log.e(LOG_TAG, e.getMessage(),e);
	                            Intent intent = new Intent(CSPortalChatService.this, MainActivity.class);
	                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                            startActivity(intent);
	                        }
	                    }
	                }
	        );
	    }

	
	
}
