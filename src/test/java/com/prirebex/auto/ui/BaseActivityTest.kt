/*
 * Covers BaseActivity's permission prompts and dialogs. The accessibility and overlay prompts show
 * a MaterialDialog whose positive button opens the matching system settings screen. Once the
 * permission is present, the direct open calls start nothing. showLoading shows a LoadingDialog
 * that dismisses itself after INIT_TIMEOUT, and WarnDialog hosts a view it is given.
 */
package com.prirebex.auto.ui

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.prirebex.auto.R
import com.prirebex.auto.base.dialog.WarnDialog
import com.prirebex.auto.base.dialog.loading.LoadingDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    /**
     * A getter, so each read takes the next started intent; null means nothing further was
     * started.
     */
    private val started get() = shadowOf(activity).nextStartedActivity

    /**
     * The title is checked before pressing the positive button, so a wrong prompt fails here and
     * not at the intent check.
     */
    private fun clickPositive(title: String) {
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(title, dialog.titleView.text)
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
    }

    @Test
    fun accessibilityPromptsOpenSettingsUntilTheServiceIsOn() {
        activity.openDialogAccessibility()
        clickPositive("需要开启无障碍服务")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.action)
        activity.openAccessibility()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.action)

        // Marks an accessibility service as enabled in secure settings; after this,
        // checkAccessibility is true and openAccessibility starts nothing.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.xy.tthelper/com.stardust.autojs.core.accessibility.AccessibilityService")
        assertTrue(activity.checkAccessibility())
        activity.openAccessibility()
        assertNull(started)
    }

    @Test
    fun overlayPromptsOpenThePackagesSettingsUntilAllowed() {
        ShadowSettings.setCanDrawOverlays(false)
        activity.openDialogDrawOverlays()
        clickPositive("需要悬浮窗权限")
        val intent: Intent = started
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        // The overlay settings intent names this app's package through a package: URI.
        assertEquals("package:com.xy.tthelper", intent.dataString)
        activity.openDrawOverlays()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)

        ShadowSettings.setCanDrawOverlays(true)
        activity.openDialogDrawOverlays()
        activity.openDrawOverlays()
        assertNull(started)
    }

    @Test
    fun loadingShowsTheTitleOnlyWhenGivenAndWarnDialogShowsItsView() {
        activity.showLoading("加载中")
        val loading = ShadowDialog.getLatestDialog() as LoadingDialog
        val message = loading.findViewById<TextView>(R.id.tv_message)
        assertEquals("加载中" to View.VISIBLE, message.text.toString() to message.visibility)
        // showLoading's own coroutine dismisses the dialog after INIT_TIMEOUT
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseActivity.INIT_TIMEOUT - 1))
        assertTrue(loading.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertFalse(loading.isShowing)
        activity.showLoading()
        val untitled = ShadowDialog.getLatestDialog() as LoadingDialog
        // Without a title, the message view is hidden.
        assertEquals(View.GONE, untitled.findViewById<TextView>(R.id.tv_message).visibility)

        val content = TextView(activity).apply { text = "警告" }
        WarnDialog(activity, content).show()
        val warn = ShadowDialog.getLatestDialog()
        assertTrue(warn.isShowing)
        // WarnDialog puts the very view it was given, compared by identity, as the first child of
        // its linear layout.
        assertSame(content, warn.findViewById<LinearLayout>(R.id.linear_layout).getChildAt(0))
    }
}
