/*
 * Robolectric tests that start SplashActivity against a MockWebServer and check which screen it
 * opens, what it stores in BaseSharePreference and what it writes to disk. The server answers a
 * version check, a bundle descriptor, a bundle zip and an apk. serve() fixes the two version
 * numbers per test, while apkStatus and zipStatus are read only when a request arrives, so a test
 * can change them after the server starts. Each test seeds key_privacy, key_web_code or key_user
 * before building the activity, because the expected route depends on them.
 */
package com.prirebex.auto.ui

import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import com.king.app.dialog.AppDialog
import com.king.app.dialog.R as AppR
import com.king.app.updater.service.DownloadService
import com.prirebex.auto.R
import com.prirebex.auto.TestServer
import com.prirebex.auto.TestServer.envelope
import com.prirebex.auto.TestServer.idleUntil
import com.prirebex.auto.api.Api
import com.prirebex.auto.conf
import com.prirebex.auto.model.UserModel
import com.prirebex.auto.utils.BaseSharePreference
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Where the tests expect the zip's index.html once the bundle is unpacked into
     * filesDir/qiyoutui.
     */
    private val bundle = File(app.filesDir, "qiyoutui/index.html")
    /**
     * These are vars read inside the dispatcher on every request, so setting one mid-test changes
     * the next answer; both default to 200.
     */
    private var apkStatus = 200
    private var zipStatus = 200

    /**
     * number is the version the /api/v1/version answer reports, and webCode is the version_code in
     * bundle.json. Any other path gets 404. The also block points conf.WebFileUrl at this server
     * before any activity is built, and the bundle requests then arrive at /res/bundle.json and
     * /res/bundle.zip beside it.
     */
    private fun serve(number: Int, webCode: Int): MockWebServer = TestServer.start {
        when (it.path) {
            "/api/v1/version" -> envelope(200, "ok", """{"number":$number,"description":"修复问题","package_url":"${conf.BaseUrl}app.apk"}""")
            "/res/bundle.json" -> MockResponse().setBody("""{"version_code":$webCode}""")
            "/res/bundle.zip" -> MockResponse().setResponseCode(zipStatus).setBody(zip())
            "/app.apk" -> MockResponse().setResponseCode(apkStatus).setBody("apk")
            else -> MockResponse().setResponseCode(404)
        }
    }.also { conf.WebFileUrl = it.url("/res/resource.zip").toString() }

    /**
     * Builds a fresh in-memory zip for each request, so every bundle.zip answer carries the full
     * archive.
     */
    private fun zip() = Buffer().also { out ->
        ZipOutputStream(out.outputStream()).use {
            // The js/ entry has no data; the test for a newer bundle expects it to come out as a
            // directory. Closing the stream through use finishes the archive in the buffer.
            it.putNextEntry(ZipEntry("js/"))
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<h1>web</h1>".toByteArray())
        }
    }

    private fun started(activity: SplashActivity): String {
        // peek does not consume the intent, so polling here leaves it for the next line, which
        // removes and returns it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun firstRunAsksPrivacyThenOpensLoginOnceBundleIsIn() {
        // No key_privacy and no key_web_code are stored, so the privacy dialog shows while the
        // bundle for webCode 1 is fetched; agree is clicked only once the bundle is on disk.
        serve(116, 1).use {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val dialog = splash.supportFragmentManager.findFragmentByTag("privacy") as PrivacyGuideDialog
            assertTrue(dialog.dialog!!.isShowing)
            idleUntil { bundle.exists() && conf.canJumpNext }
            dialog.dialog!!.findViewById<TextView>(R.id.agreeTV).performClick()
            assertTrue(BaseSharePreference.spObject.getBoolean("key_privacy", false))
            assertEquals(LoginActivity::class.java.name, started(splash))
        }
    }

    @Test
    fun firstRunWithTheBundleInWaitsForPrivacy() {
        serve(116, 1).use { server ->
            BaseSharePreference.spObject.putInt("key_web_code", 1)
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // The stored web code 1 equals the served one, so exactly two requests (version and
            // bundle.json) are expected; even then no screen starts before agree.
            idleUntil { server.requestCount == 2 && conf.canJumpNext }
            assertNull(shadowOf(splash).peekNextStartedActivity())
            val dialog = splash.supportFragmentManager.findFragmentByTag("privacy") as PrivacyGuideDialog
            dialog.dialog!!.findViewById<TextView>(R.id.agreeTV).performClick()
            assertEquals(LoginActivity::class.java.name, started(splash))
        }
    }

    @Test
    fun failedBundleIsFetchedAgainAndNoServerGoesOn() {
        serve(116, 2).use {
            BaseSharePreference.spObject.putBoolean("key_privacy", true)
            BaseSharePreference.spObject.putInt("key_web_code", 1)
            // With the zip failing, the stored web code must stay at 1 rather than take the served
            // 2.
            zipStatus = 404
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            idleUntil { ShadowToast.getTextOfLatestToast() == "应用数据异常，请重启App" }
            assertEquals(1, BaseSharePreference.spObject.getInt("key_web_code", 0))
        }
        // This runs after the server has closed; with key_privacy still true, the second splash is
        // expected to reach LoginActivity anyway.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, started(splash))
    }

    @Test
    fun newerVersionShowsUpdateAndDownloadsThePackage() {
        // 117 is above the 116 served elsewhere, which is the case that brings up the update
        // dialog.
        serve(117, 1).use {
            BaseSharePreference.spObject.putBoolean("key_privacy", true)
            val service = Robolectric.buildService(DownloadService::class.java).create().get()
            // Makes Robolectric return this DownloadService's binder when the app binds to it, so
            // the download runs in the test.
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadService::class.java), service.onBind(Intent()))
            // The failing download runs first and the good one second; after each, the progress
            // dialog must show the description as its title and be closed.
            for ((status, toast) in listOf(404 to "下载失败", 200 to "下载完成")) {
                apkStatus = status
                Robolectric.buildActivity(SplashActivity::class.java).setup()
                idleUntil { AppDialog.INSTANCE.dialog?.isShowing == true }
                val dialog = AppDialog.INSTANCE.dialog!!
                assertEquals("修复问题", dialog.findViewById<TextView>(AppR.id.tvDialogContent).text)
                dialog.findViewById<TextView>(AppR.id.btnDialogConfirm).performClick()
                idleUntil { ShadowToast.getTextOfLatestToast() == toast }
                val progress = ShadowDialog.getLatestDialog()
                assertEquals("修复问题", progress.findViewById<TextView>(R.id.tvDialogTitle).text)
                assertFalse(progress.isShowing)
            }
            // Only the second, successful download leaves the body "apk" in the external files
            // dir.
            assertEquals("apk", File(app.getExternalFilesDirs(null)[0], "apk/app.apk").readText())
        }
    }

    @Test
    fun newerBundleIsUnpackedThenStoredUserGoesToMainAndSameVersionSkips() {
        // The stored web code 1 is below the served 2, so the zip is fetched and unpacked. The
        // stored user's authorization "tk9" leads to MainActivity and sets Api.token.
        serve(116, 2).use { server ->
            BaseSharePreference.spObject.putBoolean("key_privacy", true)
            BaseSharePreference.spObject.putInt("key_web_code", 1)
            BaseSharePreference.spObject.putBean("key_user", UserModel().apply { authorization = "tk9" })
            val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            assertEquals(MainActivity::class.java.name, started(first))
            assertEquals("tk9", Api.token)
            assertEquals("<h1>web</h1>", bundle.readText())
            assertTrue(File(app.filesDir, "qiyoutui/js").isDirectory)
            assertEquals(2, BaseSharePreference.spObject.getInt("key_web_code", 0))
            val before = server.requestCount
            // The web code is now 2, so a second start should add only two requests.
            val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            assertEquals(MainActivity::class.java.name, started(again))
            assertEquals(before + 2, server.requestCount) // version and bundle.json, no zip
        }
    }
}
