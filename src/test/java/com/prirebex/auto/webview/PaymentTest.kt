/*
 * Robolectric tests of Payment with neither app installed, with an Alipay activity resolvable and
 * with the two WeChat callback screens. Each pay call appends its (ok, message) pair to results,
 * so a test checks both the order and the text of the outcomes.
 */
package com.prirebex.auto.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import com.xy.tthelper.wxapi.WXEntryActivity
import com.xy.tthelper.wxapi.WXPayEntryActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * JUnit builds a new instance for each test, so results starts empty and the host activity is
     * fresh.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = mutableListOf<Pair<Boolean, String?>>()

    @Test
    fun withoutTheAppsNothingIsPaid() {
        val payment = Payment.register(activity)
        payment.wechatPay(activity, JSONObject("{\"prepayid\":\"1\"}")) { ok, msg -> results += ok to msg }
        // Runs work posted to the main looper, since the failure and its toast are only checked
        // after it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false to "未安装微信"), results)
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())

        payment.alipay(activity, "alipays://platformapi/startapp?appId=1") { ok, msg -> results += ok to msg }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false to "未安装支付宝！", results.last())
        assertEquals("未安装支付宝！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun alipayLinkOpensAlipay() {
        // Teaches the package manager that an ACTION_VIEW for this alipays URI resolves to an
        // activity in the Alipay package; the test relies on that lookup to treat Alipay as
        // installed.
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.eg.android.AlipayGphone"; name = "Pay" }
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), info)
        val link = "alipays://platformapi/startapp?appId=20000067"
        Payment.register(activity).alipay(activity, link) { ok, msg -> results += ok to msg }
        // No looper idle is needed here, because success is expected right away as true with an
        // empty message, and the started intent carries the link unchanged.
        assertEquals(listOf(true to ""), results)
        assertEquals(Uri.parse(link), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun weChatCallbackScreensHandOnAndClose() {
        for (screen in listOf(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
            // Each screen is launched with _wxapi_command_type set to 5 and is expected to be
            // finishing by the end of setup.
            val callback = Robolectric.buildActivity(screen, Intent().putExtra("_wxapi_command_type", 5)).setup().get()
            assertTrue(callback.isFinishing)
        }
    }
}
