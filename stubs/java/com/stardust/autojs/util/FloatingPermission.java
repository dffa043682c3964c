/*
 * Stand-in for the Auto.js engine library's FloatingPermission, which no registry serves: whether
 * the app may draw over other apps.
 */
package com.stardust.autojs.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class FloatingPermission {
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }
}
