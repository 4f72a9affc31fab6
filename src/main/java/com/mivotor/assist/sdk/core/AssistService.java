/*
 * Runs a background heartbeat for the Assist application. While the service is started and at
 * least one Messenger is registered, a thread sends a Message to each messenger about once a
 * second. A pending forceRefreshScreenData request turns that message into FORCE_REFRESH_MESSAGE
 * until a full round of sends succeeds. Messengers arrive through the "messenger" intent extra or
 * through addMessenger, and the list is guarded by the service's own lock. onDestroy clears the
 * started flag and the list, and the thread ends at its next keepBeating check.
 */
package com.mivotor.assist.sdk.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.mivotor.assist.sdk.aed.impl.AssistAEDInputManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AssistService extends Service {
    
    private static final String TAG = AssistService.class.getSimpleName();
    
    /**
     * Returned from onBind so in-process clients can reach this instance directly through
     * getService.
     */
    private final IBinder binder = new AssistServiceBinder();
    /**
     * Volatile because onDestroy clears it on the main thread while the heartbeat thread reads it;
     * it also gates the heartbeat loop.
     */
    private volatile boolean started = false;
    /**
     * Guarded by synchronizing on this service; the heartbeat thread iterates and prunes it under
     * the same lock.
     */
    private List<Messenger> messengers = new ArrayList<>();
    /**
     * Holds the running heartbeat thread; it is set and cleared only under the service lock, which
     * stops two threads from running at once.
     */
    private Thread serviceThread;
    private boolean forceRefresh = false;
    
    public class AssistServiceBinder extends Binder {
        AssistService getService() {
            return AssistService.this;
        }
    }
    
    public AssistService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {    
        return binder;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand() - Starting Assist background Service...");
        
        started = true;

        // Under START_STICKY the system may restart the service with a null intent, which is why
        // the extra is read only when an intent is present.
        if(intent != null) {
            Messenger messenger = intent.getParcelableExtra("messenger");

            if(messenger != null) {
                synchronized (this) {
                    messengers.add(messenger);
                }
            }
        }
        
        // A restart with no new messenger still starts the thread again if earlier messengers
        // remain registered.
        synchronized(this) {
            if(messengers.size() > 0) {
                startThread();
            }
        }
        
        return START_STICKY;
    }
    
    @Override 
    public void onDestroy() {
        Log.i(TAG, " onDestroy() - Stopping Assist background Service...");
        started = false;
        synchronized (this) {
            messengers.clear();
        }
    }
    
    /**
     * Starts the heartbeat thread unless one is running; it forgets itself in keepBeating when it
     * stops.
     */
    private void startThread() {
        if (serviceThread != null) {
            return;
        }
        serviceThread = new Thread(new AssistHeartbeatTask());
        serviceThread.start();
    }

    /**
     * Reports whether the loop should go on, and clears serviceThread under the lock when it
     * stops, so a later startThread can create a new thread.
     */
    private synchronized boolean keepBeating() {
        if (!started) {
            serviceThread = null;
        }
        return started;
    }
    
    public void forceRefreshScreenData() {
        Log.i(TAG, "forceRefreshScreenData() - ENTRY");
        forceRefresh = true;
    }
    
    /**
     * This does not set started, so a thread started from here before onStartCommand stops at its
     * first keepBeating check.
     */
    public void addMessenger(Messenger messenger) {
        synchronized(this) {
            messengers.add(messenger);
            // Only the first messenger starts a thread here, whereas onStartCommand starts one
            // whenever the list is non-empty and none is running.
            if(messengers.size() == 1) {
                startThread();
            }
        }
    }

    private class AssistHeartbeatTask implements Runnable {
        public AssistHeartbeatTask() {}

        @Override
        public void run() {
            while(keepBeating()) {
                synchronized(AssistService.this) {
                    if(messengers.size() > 0) {
                        try {
                            // Sends happen under the service lock. A messenger whose process has died
                            // is dropped; any other RemoteException aborts the rest of this round
                            // and leaves forceRefresh set, so the refresh is repeated next tick.
                            for(Iterator<Messenger> it = messengers.iterator(); it.hasNext(); ) {
                                Messenger messenger = it.next();
                                try {
                                    messenger.send(getMessage());
                                } catch (DeadObjectException e) {
                                    it.remove();
                                }
                            }
                            forceRefresh = false;
                        }
                        catch (RemoteException e) {
                            Log.e(TAG, "Failed to send screen share event/message to Assist application", e);
                        }
                    }
                }
                
                try {
                    // Sleeps outside the lock, so addMessenger and onDestroy are never held up for
                    // the full second.
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e) {
                    Log.w(TAG, "Unexpected interruption during wait before sending next event to Assist application to send next screen share to the agent.", e);
                    // Restores the interrupt flag that the caught exception cleared.
                    Thread.currentThread().interrupt();
                } 
            }      
        }
    }
    
    /**
     * what is FORCE_REFRESH_MESSAGE while a refresh is pending; otherwise a plain Message with what 0.
     */
    private Message getMessage() {
        Message message;
        
        // Called once for each messenger in a round, so every send gets its own Message.
        if(forceRefresh) {
            message = Message.obtain(null, AssistAEDInputManager.FORCE_REFRESH_MESSAGE);
        }
        else {
            message = Message.obtain();
        }
        
        return message;
    }
}
