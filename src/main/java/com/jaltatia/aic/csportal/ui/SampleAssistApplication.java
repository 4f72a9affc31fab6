/*
 * Holds one AssistCore for the app process. It is created in onCreate with this Application as its
 * argument, handed out through getAssistCore as AssistApplication requires, and terminated and
 * cleared in onTerminate, after which getAssistCore returns null.
 */
package com.jaltatia.aic.csportal.ui;

import android.app.Application;

import com.mivotor.assist.sdk.core.AssistApplication;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistCoreImpl;

public class SampleAssistApplication extends Application implements AssistApplication {
    private AssistCore assistCore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in the Application's onCreate, so it exists before any activity of this app asks
        // for it.
        this.assistCore = new AssistCoreImpl(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        this.assistCore.terminate();
        this.assistCore = null;
    }

    @Override
    public AssistCore getAssistCore(){
        return assistCore;
    }
}
