/*
 * Tells whether a package is installed by asking the package manager for its info; a
 * NameNotFoundException means it is absent. One lazily created instance is shared.
 */
package com.prirebex.auto.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether another app is on the phone.
 */
public class InstallUtils {
    private static InstallUtils instance;

    public static synchronized InstallUtils getInstance() {
        if (instance == null) {
            instance = new InstallUtils();
        }
        return instance;
    }

    public boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
