/*
 * Drives MainActivity's web bridge from the page's side. page hands a bridge URL to the WebView
 * client as if the page had loaded it, then reads the answer from the last URL the WebView loaded.
 * Each test opens the activity with a token and a chosen set of runtime permissions, calls
 * handlers, then checks toasts, started intents, content resolver calls or stored preferences.
 * Background work is awaited with waitFor, and started intents are read through started, which
 * skips permission requests.
 */
package com.prirebex.auto.ui

import android.Manifest.permission.*
import android.app.Activity
import android.content.*
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.util.Base64
import android.webkit.WebSettings
import android.webkit.WebView
import com.amap.api.location.AMapLocation
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.liulishuo.filedownloader.services.FileDownloadService.SharedMainProcessService
import com.liulishuo.filedownloader.util.FileDownloadUtils
import com.prirebex.auto.R
import com.prirebex.auto.api.Api
import com.prirebex.auto.autojs.GlobalLauncher
import com.prirebex.auto.location.LocationUtils
import com.prirebex.auto.model.LocationModel
import com.prirebex.auto.network.Constants
import com.prirebex.auto.service.ForegroundService
import com.prirebex.auto.utils.BaseSharePreference
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Getters, so each use reads the current application and its shadow package manager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val pm get() = shadowOf(app.packageManager)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms for up to 10 s. Each round advances main looper time and also sleeps, so
     * both posted tasks and background threads make progress. The final assert turns a timeout
     * into a failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Permissions are granted before the activity is built, and a token is set so MainActivity
     * does not redirect to login.
     */
    private fun open(vararg granted: String): MainActivity {
        shadowOf(app).grantPermissions(*granted)
        Api.setToken("token")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val MainActivity.web get() = findViewById<BridgeWebView>(R.id.mWebView)

    /** The page calls a handler by loading a bridge URL; the answer is the page's last loaded URL. */
    private fun MainActivity.page(handler: String, data: String): String {
        // Answers carry callbackId 9, which chooseImageAnswersBase64 matches on. The data is
        // URI-encoded so JSON survives inside the query string.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "jsbridge://call?handler=$handler&callbackId=9&data=${Uri.encode(data)}")
        idle()
        return shadowOf(web).lastLoadedUrl
    }

    /** The next activity started, past permission requests. */
    private fun MainActivity.started(): Intent = generateSequence { shadowOf(this).nextStartedActivity }
        .first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /**
     * Setting a SIM operator is how these tests make the handlers see a SIM card; without it they
     * toast that no card was detected.
     */
    private fun MainActivity.insertSim() =
        shadowOf(getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimOperator("46000")

    /**
     * Installs a bare package, so handlers that check for an installed app find it.
     */
    private fun install(pkg: String) = pm.installPackage(PackageInfo().apply { packageName = pkg })

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun opensLoginWithoutTokenElseLoadsBundle_backAndNewIntent() {
        // With no token, the activity starts LoginActivity.
        Api.setToken(null)
        val none = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(none).nextStartedActivity.component?.className)
        // The token is set after the controller is built but before setup, so onCreate sees it.
        val controller = Robolectric.buildActivity(MainActivity::class.java).also { Api.setToken("token") }.setup()
        val main = controller.get()
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // With a token, the activity starts ForegroundService and loads the index page from
        // filesDir.
        assertEquals("file://${main.filesDir}/qiyoutui/index.html", shadowOf(main.web).lastLoadedUrl)
        main.web.settings.run {
            // File URLs may not reach other file or web origins, and mixed content is never
            // allowed.
            assertFalse(allowFileAccessFromFileURLs || allowUniversalAccessFromFileURLs)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
        // Back navigates the WebView while it can go back; otherwise it moves the task to the
        // back.
        shadowOf(main.web).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(main.web).goBackInvocations)
        shadowOf(main.web).setCanGoBack(false)
        main.onBackPressed()
        assertTrue(shadowOf(main).isTaskMovedToBack)
        // The script toasts and then loops forever. A new intent is then expected to stop it,
        // shown by a toast containing "停止".
        GlobalLauncher.Run("循环", "Packages.com.stardust.app.GlobalAppContext.toast('运行'); while (true) {}")
        waitFor { toast() == "运行" }
        controller.newIntent(Intent())
        waitFor { toast()?.contains("停止") == true }
    }

    @Test
    fun callPhoneDialsWhenGrantedElseToasts() {
        val main = open()
        main.page("callPhone", "10086")
        val request = shadowOf(main).lastRequestedPermission
        // Denying the requested permission makes callPhone toast. Once the permission is granted,
        // the same call starts ACTION_DIAL with a tel: URI.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("请先授予拨打电话权限之后再试", toast())
        shadowOf(app).grantPermissions(CALL_PHONE)
        main.page("callPhone", "10086")
        assertEquals(Intent.ACTION_DIAL to "tel:10086", main.started().run { action to dataString })
    }

    @Test
    fun openMapAndShareWechatFollowTheInstalledApps() {
        val main = open()
        // The chat app's package is not installed, so sharing only toasts.
        main.page("shareWechat", """{"url":"http://127.0.0.1/p","title":"t","image":"","description":"d"}""")
        assertEquals("您还未安装微信客户端，请先安装.", toast())
        val place = """{"longitude":116.4,"latitude":39.9,"name":"天安门"}"""
        // With neither map package installed, openMap toasts. With only com.baidu.BaiduMap
        // installed, the geocoder URI puts latitude before longitude, 39.9,116.4. Once
        // com.autonavi.minimap is also installed, the intent targets that package instead.
        main.page("openMap", place)
        assertEquals("请先安装高德地图或百度地图", toast())
        install("com.baidu.BaiduMap")
        main.page("openMap", place)
        assertTrue(main.started().dataString!!.startsWith("baidumap://map/geocoder?location=39.9,116.4"))
        install("com.autonavi.minimap")
        main.page("openMap", place)
        val amap = main.started()
        assertEquals("com.autonavi.minimap", amap.`package`)
        assertTrue(amap.dataString!!.contains("poiname=天安门&lat=39.9&lon=116.4"))
    }

    @Test
    fun sendMessageNeedsSimThenTextsEveryNumber() {
        val main = open(SEND_SMS)
        val message = """{"phoneList":"13800000001,13800000002","content":"你好"}"""
        main.page("sendMessage", message)
        assertEquals("未检测到手机卡", toast())
        main.insertSim()
        main.page("sendMessage", message)
        val sms = main.started()
        // The recipients are split on semicolons and empty pieces dropped, so neither a trailing
        // separator nor the order of numbers matters.
        assertEquals(setOf("13800000001", "13800000002"), sms.data!!.schemeSpecificPart.split(";").filter { it.isNotEmpty() }.toSet())
        assertEquals("smsto" to "你好", sms.scheme to sms.getStringExtra("sms_body"))
    }

    @Test
    fun jumpsAgreementWechatLinkAndLogout() {
        val main = open()
        // Each of these handlers starts a view intent. For getDyVideo, the test only checks that
        // the data's last path segment is 2.
        main.page("getDyAppHome", "snssdk1128://user/profile/1")
        assertEquals("snssdk1128://user/profile/1", main.started().dataString)
        main.page("getDyVideo", "snssdk1128://aweme/detail/2")
        assertEquals("2", main.started().data?.lastPathSegment)
        main.page("openUrl", """{"url":"http://127.0.0.1/page"}""")
        assertEquals("http://127.0.0.1/page", main.started().dataString)
        val agreement = "file:///android_asset/agreement.html"
        main.page("showAgreement", """{"url":"$agreement"}""")
        // showAgreement adds a WebBottomDialog tagged with the URL it loads.
        val dialog = main.supportFragmentManager.findFragmentByTag(agreement) as WebBottomDialog
        assertEquals(agreement, shadowOf(dialog.view as WebView).lastLoadedUrl)
        val wechat = ComponentName("com.tencent.mm", "com.tencent.mm.Launcher")
        // The package needs both installing and a launcher activity with a MAIN/LAUNCHER filter.
        // linkWechat copies the code to the clipboard and launches that activity.
        install(wechat.packageName)
        pm.addActivityIfNotPresent(wechat)
        pm.addIntentFilterForActivity(wechat, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        main.page("linkWechat", "wx-code")
        assertEquals("wx-code", (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals(wechat, main.started().component)
        // logoutUser clears the token, starts LoginActivity and finishes the screen.
        main.page("logoutUser", "")
        assertNull(Api.getToken())
        assertEquals(LoginActivity::class.java.name, main.started().component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun chooseImageAnswersBase64() {
        val main = open(CAMERA)
        main.page("chooseImage", "")
        // chooseImage asks for a PNG through ACTION_GET_CONTENT and waits for the result.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "image/png", pick.intent.action to pick.intent.type)
        val png = File(main.cacheDir, "chosen.png")
        // A 30x20 PNG is written to the cache and returned as the picked file.
        png.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        idle()
        // The answer is the bridge callback for id 9. Its Base64 has escaped slashes, which are
        // restored before decoding, and a width of 30 shows the image came back intact.
        val answer = Regex("_answer\\(\"9\",\"(.+)\"\\)").find(shadowOf(main.web).lastLoadedUrl)!!.groupValues[1]
        val bytes = Base64.decode(answer.replace("\\/", "/"), Base64.NO_WRAP)
        assertEquals(30, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }

    @Test
    fun exportAndDeleteContacts() {
        val main = open(READ_CONTACTS, WRITE_CONTACTS)
        val contacts = """[{"name":"qyt张三","phone":"13800000001"},{"name":"qyt李四","phone":"13800000002"}]"""
        main.page("exportContacts", contacts)
        assertEquals("未检测到手机卡", toast())
        main.insertSim()
        // The matched text is JSON that was escaped once more to sit inside the callback URL.
        assertTrue(main.page("exportContacts", contacts).contains("code\\\": 200"))
        val resolver = shadowOf(main.contentResolver)
        // Two contacts give six inserts, three per contact, and data1 carries both the names and
        // the numbers.
        waitFor { resolver.insertStatements.size == 6 }
        assertEquals(setOf("qyt张三", "13800000001", "qyt李四", "13800000002"),
            resolver.insertStatements.mapNotNull { it.contentValues.getAsString("data1") }.toSet())
        // Stubbed queries: a name lookup returns one contact with id 7, and a phone query returns
        // one row.
        resolver.setCursor(ContactsContract.Contacts.CONTENT_URI, row(arrayOf("_id", "display_name"), 7, "qyt王五"))
        resolver.setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row(arrayOf("data1"), "13800000003"))
        assertTrue(main.page("deleteExportedContacts", "").contains("code\\\": 200"))
        // Two deletes on RawContacts are expected; a delete keyed by contact id is awaited below
        // because it lands later.
        assertEquals(2, resolver.deleteStatements.count { it.uri == ContactsContract.RawContacts.CONTENT_URI })
        // the contact found by name goes by its contact id
        waitFor { resolver.deleteStatements.any { it.where == "contact_id=?" && it.selectionArgs.contentEquals(arrayOf("7")) } }
    }

    /** A query's answer of one row. */
    private fun row(columns: Array<String>, vararg values: Any) = object : BaseCursor() {
        val rows = MatrixCursor(columns).apply { addRow(values) }
        override fun moveToNext() = rows.moveToNext()
        override fun getColumnIndex(column: String) = rows.getColumnIndex(column)
        override fun getString(index: Int) = rows.getString(index)
        override fun close() {}
    }

    @Test
    fun savesPhotoAndDownloadsThenSharesTable() {
        val server = MockWebServer()
        // The PNG bytes sit in an okio Buffer, and each response takes a clone, so every request
        // gets the full image.
        val png = Buffer()
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        val table = "编号,名称\n1,苹果\n"
        // Paths ending in .png get the image; all other paths get the CSV table.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().apply { if (request.path!!.endsWith(".png")) setBody(png.clone()) else setBody(table) }
        }
        server.start()
        try {
            val main = open()
            main.page("saveToPhoto", server.url("/poster.png").toString())
            // saveToPhoto is expected to write a non-empty file under FILE_IMG_VIDEO.
            waitFor { File(Constants.FILE_IMG_VIDEO).listFiles()?.any { it.length() > 0 } == true }
            // an unreachable address saves nothing and throws nothing
            val closed = ServerSocket(0).use { it.localPort }
            // Runs off the main thread; get rethrows any exception, so the call must finish
            // without throwing.
            val unreachable = Executors.newSingleThreadExecutor().submit { main.saveImgToLocal(main, "http://127.0.0.1:$closed/poster.png") }
            waitFor { unreachable.isDone }
            unreachable.get()
            main.page("exportTable", server.url("/files/table.csv").toString())
            // With no app to open it, the downloaded table is kept in the xy folder under the
            // download root, and a toast reports that no app can handle it.
            waitFor { runDownloadService(); toast() == "没有可以处理该文件的应用" }
            assertEquals(table, File(FileDownloadUtils.getDefaultSaveRootPath(), "xy").listFiles()!!.single().readText())
            // After an ACTION_SEND handler for any type is registered, the next export shares the
            // file.
            val sharer = ComponentName("com.example.files", "com.example.files.Share")
            pm.addActivityIfNotPresent(sharer)
            pm.addIntentFilterForActivity(sharer, IntentFilter(Intent.ACTION_SEND).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("*/*")
            })
            main.page("exportTable", server.url("/files/table2.csv").toString())
            var sent: Intent? = null
            // started throws while nothing has been started, so runCatching turns that into null
            // and the loop keeps pumping the download service.
            waitFor { runDownloadService(); sent = sent ?: runCatching { main.started() }.getOrNull(); sent != null }
            assertEquals(Intent.ACTION_SEND, sent!!.action)
            val stream = sent!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The shared stream is a content URI from the app's provider with this authority, and
            // reading it returns the table.
            assertEquals("com.prirebex.auto.api.VersionProvide", stream.authority)
            assertEquals(table, main.contentResolver.openInputStream(stream)!!.reader().readText())
        } finally {
            server.shutdown()
        }
    }

    /** The host's part for FileDownloader: Robolectric runs no started service by itself. */
    private fun runDownloadService() {
        // Takes the next started service. If it is FileDownloader's SharedMainProcessService, it
        // is created and given one start command; any other service is dropped.
        val intent = shadowOf(app).nextStartedService ?: return
        if (intent.component?.className == SharedMainProcessService::class.java.name) {
            Robolectric.buildService(SharedMainProcessService::class.java, intent).create().startCommand(0, 1)
        }
    }

    @Test
    fun locationStartsAmapAndStoresGoodFixOnly() {
        val store = BaseSharePreference.getSpObject()
        open(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Opening with location permissions is expected to register a GPS request with the
        // LocationManager.
        waitFor { shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // A location result with a nonzero error code stores nothing.
        LocationUtils().onLocationChanged(AMapLocation("lbs").apply { errorCode = 12 })
        assertNull(store.getBean("key_location"))
        LocationUtils().onLocationChanged(AMapLocation("lbs").apply { errorCode = 0; adCode = "" }) // outside the covered region
        // An error-free result with an empty adCode still stores a model, with an empty district
        // code.
        assertEquals("", (store.getBean("key_location") as LocationModel).district_code)
        LocationUtils().onLocationChanged(AMapLocation("lbs").apply {
            errorCode = 0
            latitude = 39.9
            adCode = "110105"
            district = "朝阳区"
        })
        val stored = store.getBean("key_location") as LocationModel
        // For district code 110105, the province code keeps the first two digits and the city code
        // the first four, each padded with zeros: 110000 and 110100.
        assertEquals(listOf("110000", "110100", "110105", "朝阳区", 39.9),
            listOf(stored.province_code, stored.city_code, stored.district_code, stored.district, stored.latitude))
    }
}
