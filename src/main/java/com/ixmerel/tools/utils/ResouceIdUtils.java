package com.ixmerel.tools.utils;

import android.content.Context;

/**
 * Looks resources up by name in the host app's package, so the library needs no R of its own.
 */
public class ResouceIdUtils {

    private ResouceIdUtils() {
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
