/*
 * Tests the WeChat share helper under Robolectric, where WeChat is not installed. Each share type
 * must end in the install toast, and a bitmap is recycled only when the helper owns it. The second
 * test also shares images given as a local path and as an unreachable URL.
 */
package com.base.xy.share

import android.graphics.Bitmap
import android.os.Looper
import com.prirebex.auto.TestServer.idleUntil
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WXShareTest {
    @Test
    fun everyTypeReachesTheWechatApiWhichAsksToInstallWechat() {
        val app = RuntimeEnvironment.getApplication()
        val image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        // Types 0, 1, 2, 3 and 5 each get the inputs that type uses; each lambda is applied to a
        // freshly registered instance.
        val shares = listOf<WXShare.() -> WXShare>(
            { setType(0).addShareText("文字") },
            { setType(1).addImage(image) },
            { setType(2).addUrl("http://127.0.0.1/v.mp4") },
            { setType(3).addUrl("http://127.0.0.1/m.mp3") },
            { setType(5).addMiniProgramId("gh_1").addMiniProgramPath("pages/index").addUrl("http://127.0.0.1/") },
        )
        shares.forEach { it(WXShare.register(app)).setWhere(1).share() }
        // Idling the main looper runs any pending toast posts before they are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shares.size, ShadowToast.shownToastCount())
        assertEquals("您还未安装微信客户端，请先安装.", ShadowToast.getTextOfLatestToast())
        // By default the bitmap given to addImage is recycled once it has been shared.
        assertTrue(image.isRecycled)
        // Without WeChat the SDK drops the mini program launch; the auth request goes to WeChat.
        WXShare.register(app).addMiniProgramId("gh_1").addMiniProgramPath("pages/index").openMiniProgram()
        assertNull(shadowOf(app).nextStartedActivity)
        WXShare.register(app).authLogin()
        val auth = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", auth.component?.packageName)
        assertEquals("snsapi_userinfo", auth.getStringExtra("_wxapi_sendauth_req_scope"))
    }

    @Test
    fun imageFromLocalPathIsSharedAndCallersBitmapIsKept() {
        val app = RuntimeEnvironment.getApplication()
        val local = File(app.cacheDir, "local.png")
        local.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        WXShare.register(app).setType(1).addImage(local.path).share()
        assertEquals("您还未安装微信客户端，请先安装.", ShadowToast.getTextOfLatestToast())
        val own = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        // Binding port 0 and then closing the socket gives a port nothing listens on, so the
        // download fails quickly.
        val closed = ServerSocket(0).use { it.localPort } // the image's download fails
        WXShare.register(app).setType(1).addImage(own).setAutoRecycleSourceBitmap(false)
            .addImage("http://127.0.0.1:$closed/p.png").share()
        // The failing download finishes asynchronously, so the test keeps idling until the second
        // toast appears instead of idling once.
        idleUntil { ShadowToast.shownToastCount() == 2 }
        // With setAutoRecycleSourceBitmap(false) the caller's bitmap survives, even though the
        // share fails.
        assertFalse(own.isRecycled)
    }
}
