package com.prirebex.auto.utils.permission

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher

object DrawOverlaysPermission {
    /** Opens the system page that lets this package draw over other apps. */
    fun launchCanDrawOverlaysSettings(launcher: ActivityResultLauncher<Intent>, packageName: String) {
        launcher.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }
}
