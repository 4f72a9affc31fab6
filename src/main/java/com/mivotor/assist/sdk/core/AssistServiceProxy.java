/*
 * Implements AssistServiceController by starting and binding to the service class that the core
 * supplies. Once the binding connects, it keeps a direct reference to the service and notifies the
 * start listener. addMessenger and forceRefreshScreenData reach the service only while it is
 * connected and are otherwise dropped without notice. stopService unbinds and stops the service
 * only if a start call came first.
 */
package com.mivotor.assist.sdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

public class AssistServiceProxy implements AssistServiceController {
    private static final String TAG = AssistServiceProxy.class.getSimpleName();
    /**
     * Guards assistService between connection callbacks and the forwarding calls.
     */
    private final Object lock = new Object();
    private Context context;
    private AssistCore core;
    private Intent serviceIntent;
    private AssistService assistService;
    private OnServiceStartedListener listener;

    public AssistServiceProxy(AssistCore core) {
        this.core = core;
        this.context = core.getApplicationContext();
    }

    @Override
    public void startService(Messenger messenger, OnServiceStartedListener listener) {
        this.listener = listener;

        serviceIntent = new Intent(context, core.getAssistServiceClass());
        // The extra key matches the one AssistService reads in onStartCommand, where the messenger
        // is added to its send list.
        serviceIntent.putExtra("messenger", messenger);

        context.startService(serviceIntent);
        // Both starting and binding are used, so the service outlives the binding;
        // BIND_WAIVE_PRIORITY keeps the binding from raising the service process's priority.
        context.bindService(serviceIntent, connection, Context.BIND_WAIVE_PRIORITY);
    }

    @Override
    public void startService(AssistServiceController.OnServiceStartedListener listener) {
        this.listener = listener;

        serviceIntent = new Intent(context, core.getAssistServiceClass());

        context.startService(serviceIntent);
        context.bindService(serviceIntent, connection, Context.BIND_WAIVE_PRIORITY);
    }

    @Override
    public void stopService() {
        // A null intent makes repeated or premature stop calls do nothing, including unbinding a
        // connection that was never bound.
        if(serviceIntent != null) {
            context.unbindService(connection);
            context.stopService(serviceIntent);
            serviceIntent = null;
        }
    }

    @Override
    public void addMessenger(Messenger messenger) {
        synchronized (lock) {
            if(assistService != null) {
                assistService.addMessenger(messenger);
            }
        }
    }

    @Override
    public void forceRefreshScreenData() {
        synchronized(lock) {
            if(assistService != null) {
                assistService.forceRefreshScreenData();
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder srv) {
            // The cast holds because AssistService returns its local AssistServiceBinder from
            // onBind.
            AssistService.AssistServiceBinder binder = (AssistService.AssistServiceBinder) srv;
            assistService = binder.getService();

            if(listener != null) {
                listener.onServiceStarted();
            }

            Log.i(TAG, "Service Connected");
        }

        public void onServiceDisconnected(ComponentName name) {
            synchronized(lock) {
                assistService = null;
            }
        }
    };
}
