/*
 * Checks AgreementActivity's start helpers. Each helper is called from a plain caller activity,
 * and the intent it starts is captured and replayed into a real AgreementActivity. The test then
 * reads that screen's title and the URL its WebView loaded, and expects the toolbar's navigation
 * button to finish it.
 */
package com.prirebex.auto.ui

import android.app.Activity
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.prirebex.auto.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgreementActivityTest {
    /**
     * Replaying the captured intent means the screen is built only from the extras the start
     * helper put in.
     */
    private fun open(start: (Activity) -> Unit): AgreementActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(caller)
        val intent = shadowOf(caller).nextStartedActivity
        return Robolectric.buildActivity(AgreementActivity::class.java, intent).setup().get()
    }

    @Test
    fun startsShowTitleAndUrlAndBackCloses() {
        val privacy = open { AgreementActivity.startPrivacy(it) }
        assertEquals("隐私政策", privacy.findViewById<AppCompatTextView>(R.id.titleTV).text)
        assertEquals("http://h5.vendor.example/agreement/privacy.html",
            shadowOf(privacy.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        val server = open { AgreementActivity.startServer(it) }
        assertEquals("服务协议", server.findViewById<AppCompatTextView>(R.id.titleTV).text)
        val other = open { AgreementActivity.startAgreement(it, "说明", "file:///a.html") }
        assertEquals("file:///a.html", shadowOf(other.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        val toolbar = other.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is android.widget.ImageButton }.performClick()
        assertTrue(other.isFinishing)
    }
}
