package com.jaltatia.aic.csportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.jaltatia.aic.csportal.service.CSPortalChatService;
import com.octo.android.robospice.UncachedSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the part of Android that Robolectric leaves out: it creates the services that the app
 * binds, so that a bind reaches the real service.
 */
public final class AndroidHost {

    private AndroidHost() {}

    public static void serveBoundServices() {
        serve(UncachedSpiceService.class);
        serve(CSPortalChatService.class);
    }

    private static void serve(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.buildService(serviceClass).create().get();
        // Per intent: the default binding would serve every bind with the last service set.
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
