/*
 * Base activity that shares permission helpers for the accessibility service and overlay drawing,
 * plus one reusable loading dialog. Each open helper returns at once when the permission is
 * already granted. Otherwise it either asks first in a dialog or jumps straight to system
 * settings. Overlay settings are opened through an activity-result launcher registered when the
 * activity is constructed. The loading dialog lives in one field, so repeated showLoading calls
 * reuse it, and both dismissLoading and a 2.5 second timer clear it.
 */
package com.prirebex.auto.ui

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.DialogInterface
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.prirebex.auto.R
import com.prirebex.auto.base.dialog.loading.LoadingDialogProvider
import com.prirebex.auto.utils.permission.DrawOverlaysPermission
import com.stardust.app.GlobalAppContext
import com.stardust.autojs.core.accessibility.AccessibilityService
import com.stardust.autojs.util.FloatingPermission
import com.stardust.view.accessibility.AccessibilityServiceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class BaseActivity : AppCompatActivity() {
    private var dialog : Dialog? = null

    /**
     * Returns this package's installed versionName, or an empty string if the lookup throws.
     */
    protected fun getVersionName(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Asks whether this app's AccessibilityService is enabled, using the application context
     * rather than this activity.
     */
    fun checkAccessibility():Boolean {
        return AccessibilityServiceUtils.isAccessibilityServiceEnabled(GlobalAppContext.get(), AccessibilityService::class.java)
    }

    /**
     * Shows a confirm dialog only while the service is off. The positive button opens
     * accessibility settings, and a device without that settings screen gets a toast instead.
     */
    fun openDialogAccessibility() {
        if (checkAccessibility()) return
        MaterialDialog.Builder(this).title(R.string.text_need_to_enable_accessibility_service).content(R.string.explain_accessibility_permission).positiveText(R.string.text_go_to_setting).negativeText(R.string.text_cancel).onPositive { dialog, which ->
            try {
                AccessibilityServiceUtils.goToAccessibilitySetting(this)
            } catch (e: ActivityNotFoundException) {
                GlobalAppContext.toast(R.string.go_to_accessibility_settings)
            }
        }
            .show()
    }

    /**
     * Same checks and fallback as openDialogAccessibility, but it opens settings without asking
     * first.
     */
    fun openAccessibility() {
        if (checkAccessibility()) return
        try {
            AccessibilityServiceUtils.goToAccessibilitySetting(this)
        } catch (e: ActivityNotFoundException) {
            GlobalAppContext.toast(R.string.go_to_accessibility_settings)
        }
    }

    fun checkDrawOverlay(): Boolean {
        return FloatingPermission.canDrawOverlays(GlobalAppContext.get())
    }
    fun openDialogDrawOverlays() {
        if (checkDrawOverlay()) return
        // Touching outside does not close this dialog, so the user must choose either the open
        // button or cancel; cancel does nothing beyond closing.
        MaterialDialog.Builder(this)
                .title(getString(R.string.text_required_floating_window_permission))
                .content(getString(R.string.text_required_floating_window_permission))
                .positiveText(getString(R.string.text_to_open))
                .negativeText(getString(R.string.text_cancel))
                .onPositive { dialog, _ ->
                    dialog.dismiss()
                    // The dialog is dismissed first, then the settings screen is launched through
                    // drawOverlaysSettingsLauncher.
                    DrawOverlaysPermission.launchCanDrawOverlaysSettings(drawOverlaysSettingsLauncher, packageName)
                }
                .onNegative { _, _ -> }
                .canceledOnTouchOutside(false)
                .build().show()
    }

    fun openDrawOverlays() {
        if (checkDrawOverlay()) return
        DrawOverlaysPermission.launchCanDrawOverlaysSettings(drawOverlaysSettingsLauncher, packageName)
    }

    companion object {
        const val INIT_TIMEOUT = 2500L
        const val PERMISSION_REQUEST_CODE = 11186
    }

    /**
     * Registered as a field initializer so it runs during construction, before the activity
     * starts, as the Activity Result API requires; the returned result is ignored.
     */
    private val drawOverlaysSettingsLauncher = registerForActivityResult<Intent, ActivityResult>(ActivityResultContracts.StartActivityForResult()) {}

    open fun showLoading(
        title: String = "",
        isCancelable: Boolean = true,
        isCancelOutside: Boolean = false,
        onCancelListener: DialogInterface.OnCancelListener? = null
    ) {

        // A destroyed activity cannot host a dialog window, so the call does nothing then.
        if (this.isDestroyed) {
            return
        }
        // Only the first call creates the dialog, so a new title is ignored while a dialog is
        // still held. The cancel flags and listener are applied again on every call.
        if (dialog == null) {
            dialog = LoadingDialogProvider.createLoadingDialog(this, title)
        }
        dialog?.setCancelable(isCancelable)
        dialog?.setCanceledOnTouchOutside(isCancelOutside)
        dialog?.setOnCancelListener(onCancelListener)
        dialog?.show()

        // Auto-dismiss after INIT_TIMEOUT, 2500 ms. If the held dialog is still showing and the
        // activity is alive, it is dismissed and the field cleared, so the next showLoading builds
        // a fresh one. GlobalScope is not tied to the activity lifecycle, which is why isDestroyed
        // is checked.
        GlobalScope.launch(Dispatchers.Main) {
            delay(INIT_TIMEOUT)
            dialog?.let{
                if (it.isShowing && !isDestroyed) {
                    it.dismiss()
                    dialog = null
                }
            }
        }
    }

    /**
     * Dismisses and forgets the dialog only if it is showing; a held dialog that is hidden stays
     * cached for reuse.
     */
    open fun dismissLoading() {
        dialog?.let {
            if (it.isShowing) {
                it.dismiss()
                dialog = null
            }
        }
    }
}
