/*
 * Stand-in for the Auto.js engine library's GlobalAppContext, which no registry serves: it holds
 * the application context for code without one and shows toasts on the main thread.
 */
package com.stardust.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class GlobalAppContext {
    private static Context sApplicationContext;
    private static Handler sHandler;

    public static void set(Context context) {
        sApplicationContext = context.getApplicationContext();
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static Context get() {
        if (sApplicationContext == null) {
            throw new IllegalStateException("GlobalAppContext is not set");
        }
        return sApplicationContext;
    }

    public static String getString(int resId) {
        return get().getString(resId);
    }

    public static void toast(String message) {
        Context context = get();
        sHandler.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    public static void toast(int resId) {
        toast(getString(resId));
    }
}
