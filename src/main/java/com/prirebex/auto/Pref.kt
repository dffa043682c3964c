/*
 * Reads and writes app settings in the default SharedPreferences of the global app context. The
 * preferences object is created on first use and then reused, so no call may come before
 * GlobalAppContext.set. Writes use apply(), which saves to disk in the background. Reads fall back
 * to a fixed default when a key is absent.
 */
package com.prirebex.auto

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import com.stardust.app.GlobalAppContext

object Pref {
    /**
     * Null until the first getPreferences call, then holds the same instance for the rest of the
     * process.
     */
    private var sPreferences: SharedPreferences? = null
    private fun getPreferences(): SharedPreferences {
        if (sPreferences == null) {
            sPreferences = PreferenceManager.getDefaultSharedPreferences(GlobalAppContext.get())
        }
        return sPreferences!!
    }
    private fun getString(res: Int): String {
        return GlobalAppContext.getString(res)
    }


    private const val KEY_FIRST_USING = "key_first_using"

    /**
     * Returns true only on the first call after install or data clear. That call stores false, so
     * every later call returns false.
     */
    fun isFirstUsing(): Boolean {
        val firstUsing = getPreferences().getBoolean(KEY_FIRST_USING, true)
        if (firstUsing) {
            getPreferences().edit().putBoolean(KEY_FIRST_USING, false).apply()
        }
        return firstUsing
    }

    fun shouldEnableAccessibilityServiceByRoot(): Boolean {
        return getPreferences().getBoolean("key_enable_accessibility_service_by_root", false)
    }

    fun setStableMode(enable: Boolean) {
        getPreferences().edit().putBoolean("key_stable_mode", enable).apply()
    }

    /**
     * Checks whether this package holds WRITE_SECURE_SETTINGS. No preference is read.
     */
    fun haveAdbPermission(context: Context): Boolean {
        return context.packageManager.checkPermission(Manifest.permission.WRITE_SECURE_SETTINGS, context.packageName) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The key name differs from the method name. The default is false, so logs are shown unless
     * the setting was stored as true.
     */
    fun shouldHideLogs(): Boolean {
        return getPreferences().getBoolean("key_dont_show_main_activity", false)
    }

    fun getVolumeUpStopAll() : Boolean {
        return getPreferences().getBoolean("volume_up_stopAll", true)
    }
    fun setVolumeUpStopAll(enable : Boolean) {
        getPreferences().edit().putBoolean("volume_up_stopAll", enable).apply()
    }
    fun getForeground() : Boolean {
        return getPreferences().getBoolean("foreground", true)
    }
    fun setForeground(enable : Boolean) {
        getPreferences().edit().putBoolean("foreground", enable).apply()
    }
    fun getLoginUser() : String {
        // The default is an empty string, so a missing key returns "" and the non-null assertion
        // does not throw.
        return getPreferences().getString("login_user", "")!!
    }
    fun setLoginUser(user : String) {
        // An empty user removes the key rather than storing "", and getLoginUser then returns its
        // default.
        if ( "" == user )  {
            getPreferences().edit().remove("login_user").apply()
        } else {
            getPreferences().edit().putString("login_user", user).apply()
        }
    }
    fun getLoginPasswd() : String {
        return getPreferences().getString("login_passwd", "")!!
    }
    fun setLoginPasswd(passwd : String) {
        // Same rule as setLoginUser: an empty value removes the stored key.
        if ( "" == passwd ) {
            getPreferences().edit().remove("login_passwd").apply()
        } else {
            getPreferences().edit().putString("login_passwd", passwd).apply()
        }

    }
}
