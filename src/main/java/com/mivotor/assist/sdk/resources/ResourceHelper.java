/*
 * Resolves SDK resources by name at run time against the host app's package, so their ids need not
 * be known when the SDK is built. Each public method wraps one type-specific lookup.
 */
package com.mivotor.assist.sdk.resources;

import android.content.Context;

/**
 * Looks up the SDK's resources by name in the application's package. Each method returns 0 when
 * there is no such resource.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // The lookup uses the context's package, so the resources must be merged into the app
        // under exactly these names.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
