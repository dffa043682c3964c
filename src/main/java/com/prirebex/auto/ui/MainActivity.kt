/*
 * Hosts a bridge web view that loads a local HTML bundle from the app's files directory, and gives
 * the page's JavaScript access to device features through named bridge handlers. onCreate sends
 * the user to login when there is no token; otherwise it starts the foreground service, configures
 * and loads the web view, and then calls doJS, which registers every handler and requests location
 * permission. Most handlers parse a JSON string from the page and ask for a runtime permission
 * before starting an intent, changing contacts, or downloading and sharing a file. Some handlers
 * reply through the bridge callback with a fixed code-200 JSON. Blocking work runs on IO
 * coroutines, and the web view is looked up by id each time it is used instead of being held in a
 * field.
 */
package com.prirebex.auto.ui

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings

import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.base.xy.share.WXShare
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.util.FileDownloadUtils
import com.prirebex.auto.App
import com.prirebex.auto.Pref
import com.prirebex.auto.R
import com.prirebex.auto.api.Api
import com.prirebex.auto.autojs.GlobalLauncher
import com.prirebex.auto.imagePicker.RedBookPresenter
import com.prirebex.auto.location.LocationUtils
import com.prirebex.auto.model.PhoneModel
import com.prirebex.auto.network.Constants
import com.prirebex.auto.network.Globals
import com.prirebex.auto.service.ForegroundService
import com.prirebex.auto.utils.AddContact
import com.prirebex.auto.utils.AppActivityManager
import com.prirebex.auto.utils.BaseSharePreference
import com.prirebex.auto.utils.FileUtils
import com.prirebex.auto.utils.InstallUtils
import com.prirebex.auto.utils.ToastUtils
import com.prirebex.auto.webview.JSInterface
import com.prirebex.auto.webview.MyWebViewClient
import com.ypx.imagepicker.ImagePicker
import com.ypx.imagepicker.bean.ImageItem
import com.ypx.imagepicker.bean.MimeType
import com.ypx.imagepicker.data.OnImagePickCompleteListener

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : BaseActivity() {
    var isHome: Boolean = true
    var isFirst: Boolean = true
    private val LOG_TAG = "MainActivity"
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each intent delivered to this running instance stops GlobalLauncher. The intent itself is
     * never inspected.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        GlobalLauncher.Stop()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registers this instance so that handlers calling
        // AppActivityManager.getCurrentActivity(), such as the contact import and the chat jump,
        // reach this activity.
        AppActivityManager.setCurrentActivity(this)
        // With no token, the login screen starts and onCreate returns before the web view is
        // configured, so no bridge handlers exist. This activity is not finished here and stays in
        // the back stack.
        if (Api.getToken().isNullOrEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }
        ForegroundService.start(this)
        // Settings, the client and loadUrl are applied first, and handlers are registered right
        // after in the same main-thread pass. Because WebView loading is asynchronous, the page's
        // scripts start only after registration is done.
        setWebViewCache();
        doJS()

    }

    private fun setWebViewCache() {
        var path: String = filesDir.toString()
        val webSettings = findViewById<BridgeWebView>(R.id.mWebView).settings
        webSettings.javaScriptEnabled = true //设置支持js
        webSettings.allowFileAccess = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.loadWithOverviewMode = true //设置缩放至屏幕的大小
        webSettings.useWideViewPort = true
        webSettings.setAllowContentAccess(true)
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccess = true

        //缓存
        webSettings.setAppCacheEnabled(true)
        webSettings.databaseEnabled = true
        //启用DOM storage api功能
        webSettings.domStorageEnabled = true
        //启动支持JavaScript
        webSettings.javaScriptEnabled = true
        //设置是否应该支持使用其屏幕缩放控件和手势缩放
        webSettings.builtInZoomControls = false
        // 设置AppCache最大缩存值(现在官方已经不提倡使用，已废弃)
        webSettings.setAppCacheMaxSize((1024 * 1024 * 100).toLong())
        // 是否缓存
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        webSettings.setGeolocationEnabled(true)
        webSettings.blockNetworkImage = false
        webSettings.blockNetworkLoads = false

        // Page scripts can reach the JSInterface object as window.ddjs, separately from the named
        // bridge handlers registered in doJS.
        findViewById<BridgeWebView>(R.id.mWebView).addJavascriptInterface(JSInterface(this), "ddjs") //js代码


        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies and mixed-content mode exist only from API 21. NEVER_ALLOW blocks
        // http subresources inside https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(findViewById<BridgeWebView>(R.id.mWebView), true)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        }
        path = "file://${path}/qiyoutui/index.html";

        cookieManager.setAcceptCookie(true) // 设置允许接触Cookie
        // From API 21, flush writes cookies to storage; older versions sync through
        // CookieSyncManager instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }

        // The client is set before loadUrl so that it also handles the first page load. It
        // receives the same BridgeWebView it serves.
        findViewById<BridgeWebView>(R.id.mWebView)?.setWebViewClient(MyWebViewClient(findViewById<BridgeWebView>(R.id.mWebView)))
        findViewById<BridgeWebView>(R.id.mWebView).loadUrl(path)
        // This GlobalScope coroutine is not tied to the activity's lifecycle. The 500 ms delay
        // runs off the main thread, and the reload switches back to Main because a WebView may
        // only be touched on the UI thread.
        GlobalScope.launch {
            delay(500L)
            withContext(Dispatchers.Main) {
                findViewById<BridgeWebView>(R.id.mWebView).reload()
            }
        }
    }

    /**
     * Registers the inline handlers, asks for location permission, and then calls each
     * registration method. A page call to a name that has not been registered gets no native
     * response.
     */
    fun doJS() {
        findViewById<BridgeWebView>(R.id.mWebView).registerHandler(
            "logoutUser"
        ) { data, function ->
            Log.e("xxxx sterHandler", "logoutUser")
            // Clears the stored login name, password, token and saved user bean before opening
            // login, so that a later onCreate finds an empty token and redirects again.
            Pref.setLoginPasswd("")
            Pref.setLoginUser("")
            Api.setToken(null)
            BaseSharePreference.getSpObject().putBean("key_user", "")
            startActivity(
                Intent(
                    this@MainActivity,
                    LoginActivity::class.java
                )
            )
            finish()
        }

        findViewById<BridgeWebView>(R.id.mWebView).registerHandler(
            "callPhone",
            BridgeHandler { data, function ->
                Log.e("xxxx sterHandler", "callPhone" + data)
                // Asks for CALL_PHONE, but ACTION_DIAL only opens the dialer with the number
                // filled in and places no call. The raw data becomes the number, so "123" gives
                // "tel:123".
                XXPermissions.with(this@MainActivity)
                    .permission(Permission.CALL_PHONE)
                    .request { permissions, allGranted ->   //拨打电话权限
                        if (allGranted) {
                            val intent = Intent(Intent.ACTION_DIAL)
                            val uri: Uri = Uri.parse("tel:$data")
                            intent.setData(uri)
                            startActivity(intent)
                        } else {
                            ToastUtils.showShort("请先授予拨打电话权限之后再试")
                        }
                    }
            })

        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler("shareWechat") { data, function ->
            Log.e("xxxxx", "sssssss" + data)
            // JSONObject throws on malformed input. optString returns an empty string for any
            // missing key, so absent fields are shared as empty text.
            val json = JSONObject(data)
            val url:String = json.optString("url")
            val title:String = json.optString("title")
            val image:String = json.optString("image")
            val description:String = json.optString("description")

            var share = WXShare.register(this)
            share.addUrl(url).addTitle(title).addImage(image).addDescription(description).setType(4)
            // WXSceneSession sends the share to a single chat rather than to another scene of the
            // SDK.
            share.setWhere(SendMessageToWX.Req.WXSceneSession).share()
        }
        // 申请多个权限
        XXPermissions.with(this)
            .permission(
                Permission.ACCESS_FINE_LOCATION,
                Permission.ACCESS_COARSE_LOCATION
            )
            .request { permissions, allGranted ->
                if (allGranted) {
                    // Location tracking starts only when both location permissions are granted;
                    // otherwise nothing happens and no message is shown.
                    LocationUtils().initLocation(this@MainActivity)
                }
            }
        // Each call registers one more handler on the same web view. The order among them does not
        // matter, but all must run in onCreate.
        this.openMap()
        this.saveIMG()
        this.sendSms()
        this.exportTable()
        this.getDyAppHome()
        this.getDyVideo()
        this.openUrl()
        this.showAgreement()
        this.linkWechat()
        this.startAlbum()
        this.exportContacts()
        this.deleteExportedContacts()
    }

    /**
     * Prefers the first map package, then the second, and otherwise shows a toast. json.get throws
     * if longitude, latitude or name is missing.
     */
    fun openMap() {
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "openMap",
            BridgeHandler { data, function ->

                Log.e("xxxxxxlocationJson3", "openMap" + data)
                val json = JSONObject(data)
                val google_lng = json.get("longitude")
                val google_lat = json.get("latitude")
                val name = json.get("name")
                // The second package is looked up even when the first is installed and is used
                // only in the else-branch.
                val baiduInstalled = InstallUtils.getInstance().isInstalled(this, "com.baidu.BaiduMap")
                if (InstallUtils.getInstance().isInstalled(this, "com.autonavi.minimap")) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    // Values are concatenated as they come, so latitude 30.5, longitude 114.3 and
                    // name A give poiname=A&lat=30.5&lon=114.3&dev=0.
                    intent.data = Uri.parse(
                        "androidamap://viewMap?sourceApplication=testDemo&poiname=" + name + "&lat=" + google_lat + "&lon=" + google_lng + "&dev=" + "0"
                    )
                    intent.setPackage("com.autonavi.minimap")
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    startActivity(intent)
                } else if (baiduInstalled) {
                    val intent = Intent()
                    // This URI puts latitude before longitude, joined by a comma. The intent sets
                    // no action and no package, only the data URI.
                    intent.data =
                        Uri.parse("baidumap://map/geocoder?location=" + google_lat + "," + google_lng + "&src=andr.baidu.openAPIdemo")
                    startActivity(intent)
                } else {
                    ToastUtils.showShort("请先安装高德地图或百度地图")
                }
            })
    }

    /**
     * Expects a JSON array of objects, each read into PhoneModel. Only phone and name are copied
     * into the record handed to AddContact.
     */
    fun exportContacts(){
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "exportContacts",
            BridgeHandler { data, function ->
                Globals.log("xxxxxxexportContacts","exportContacts")
                // The SIM check comes before the permission request, so no permission prompt
                // appears on a device without a SIM.
                if (!hasSim(this)) {
                    ToastUtils.showShort("未检测到手机卡");
                    return@BridgeHandler
                }
                XXPermissions.with(this)
                    .permission(
                        Permission.WRITE_CONTACTS,
                        Permission.READ_CONTACTS
                    ).request { permissions, allGranted ->   //读写联系人权限
                        if (allGranted) {
                            var array: JSONArray = com.alibaba.fastjson.JSONObject.parseArray(data);

                            // 0..size-1 is empty for an empty array, since 0..-1 has no values, so
                            // nothing is inserted but 200 is still returned.
                            for (i in 0..array.size-1){
                                val jsonobj = array.get(i).toString()
                                var contact = JSON.parseObject(jsonobj, PhoneModel::class.java)
                                val jsonObject = JSONObject()
                                jsonObject.put("phone",contact.phone)
                                jsonObject.put("name",contact.name)
                                Globals.log("xxxxxxjsonObject2222",jsonObject.toString())
                                // Each contact is inserted on its own new IO coroutine. The loop
                                // does not wait for them, so inserts can finish in any order and
                                // after the reply below.
                                CoroutineScope(Dispatchers.IO).launch {
                                    Globals.log("xxxxxxjsonObject",jsonObject.toString())
                                    AddContact.getInstance().insert(AppActivityManager.getCurrentActivity(), jsonObject)
                                }
                            }
                            // Sends {"code": 200} with a newline and a tab, as soon as all inserts
                            // are launched, whether or not any of them succeed.
                            function.onCallBack("{\n" +
                                    "\t\"code\": 200\n" +
                                    "}")
                        } else {
                            ToastUtils.showShort("请先授予读写通讯录权限")
                        }

                    }
            })
    }

    fun deleteExportedContacts(){
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "deleteExportedContacts",
            BridgeHandler { data, function ->
                Globals.log("xxxxxdeleteExportedContacts","zzzzz")
                if (!hasSim(this)) {
                    ToastUtils.showShort("未检测到手机卡");
                    return@BridgeHandler
                }
                XXPermissions.with(this)
                    .permission(
                        Permission.WRITE_CONTACTS,
                        Permission.READ_CONTACTS
                    ).request { permissions, allGranted ->   //读写联系人权限
                        if (allGranted) {
                            // AddContact removes its imported entries first. searchCons then
                            // deletes contacts whose display name contains "qyt", and the reply is
                            // sent before those background deletes finish.
                            AddContact.getInstance().removeImportContacts(AppActivityManager.getCurrentActivity())
                            searchCons(this,"qyt")
                            function.onCallBack("{\n" +
                                    "\t\"code\": 200\n" +
                                    "}")
                        } else {
                            ToastUtils.showShort("请先授予读写通讯录权限")
                        }
                    }
            })
    }

    /**
     * Finds contacts whose display name contains the keyword, using LIKE with "%keyword%". For
     * each phone row of such a contact, it launches deletes on IO by display name and by contact
     * id. A contact with no phone rows is not deleted, and a contact with two phone rows gets the
     * same deletes twice.
     */
    fun searchCons(context: Context, keyword:String) {
        var resolver:ContentResolver = context.contentResolver
        // the keyword is bound as a selection argument
        var cursor:Cursor? = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, "display_name like ?", arrayOf("%$keyword%"), null)
        // The !! throws NullPointerException if the provider returns a null cursor.
        while (cursor!!.moveToNext()){
            var columnIndexName:Int = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            if(columnIndexName>=0){
                val known_name = cursor.getString(columnIndexName)
                var columnIndexID:Int = cursor.getColumnIndex(ContactsContract.Contacts._ID)
                if(columnIndexID>=0){
                    val known_id = cursor.getString(columnIndexID)
                    var pNum:String = ""
                    var phone:Cursor? = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + known_id, null, null)
                    while (phone!!.moveToNext()){
                        val map = HashMap<String, String>()
                        // The name/number map is built only for the log line and is not returned.
                        pNum = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        map["name"] = known_name;
                        map["phoneNum"] = pNum
                        Log.e("xxxxxxmap", map.toString())
                        val args1 = arrayOf<String>(
                            known_name
                        )
                        val args2 = arrayOf<String>(
                            known_id
                        )
                        CoroutineScope(Dispatchers.IO).launch {
                            // This deletes Data rows of every contact whose display name exactly
                            // equals this one, which can include contacts other than the matched
                            // one.
                            resolver.delete(
                                ContactsContract.Data.CONTENT_URI,
                                ContactsContract.Contacts.DISPLAY_NAME + "=?",
                                args1
                            )
                            resolver.delete(
                                ContactsContract.Data.CONTENT_URI,
                                ContactsContract.Data.CONTACT_ID + "=?",
                                args2
                            )
                        }
                    }
                    // Closing the cursor here is fine for the launched deletes, because they
                    // capture only the strings and the resolver.
                    phone.close()
                }
            }
        }
        cursor.close()
    }

    /**
     * simOperator is the MCC+MNC string of the SIM. It is empty when no SIM is present or the SIM
     * is not ready, and both cases count as no SIM.
     */
    fun hasSim(context: Context): Boolean {
        val telephonyManager =
            context.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        return !TextUtils.isEmpty(telephonyManager.simOperator)
    }

    fun saveIMG() {
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "saveToPhoto",
            BridgeHandler { url, function ->
                Globals.log("XXXXsavePoster " + url)
                // Runs on IO because Glide's get() blocks until the image is loaded. The handler
                // never calls its callback.
                GlobalScope.launch(Dispatchers.IO) {
                    saveImgToLocal(this@MainActivity, url)
                }
            })
    }

    fun saveImgToLocal(context: Context, imgUrl: String) {
        // SIZE_ORIGINAL in both dimensions loads the image at full resolution. Any load failure
        // yields null, so nothing is saved and the page is not told.
        val bitmap = try {
            Glide.with(context)
                .asBitmap()
                .load(imgUrl)
                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .get()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        bitmap?.let {
            Globals.log("xxxxxxbitmap")
            // The activity is passed here, not the context parameter. The file goes under
            // Constants.FILE_IMG_VIDEO.
            FileUtils.saveBitmap(
                this,
                bitmap,
                Constants.FILE_IMG_VIDEO
            )
        }
    }

    fun sendSms() {
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "sendMessage",
            BridgeHandler { data, function ->
                XXPermissions.with(this)
                    .permission(Permission.SEND_SMS)
                    .request { permissions, allGranted ->   //发短信权限
                        if (allGranted) {
                            // This local data shadows the lambda's string parameter. getString
                            // throws if phoneList or content is missing.
                            var data: JSONObject = JSONObject(data)
                            val phoneList = data.getString("phoneList");
                            val content = data.getString("content");
                            // Unlike the contact handlers, the SIM check here runs only after the
                            // permission is granted.
                            if (!hasSim(this)) {
                                ToastUtils.showShort("未检测到手机卡");
                                return@request
                            }
                            var uriStr = phoneList
                            // Numbers are prepended, so "a,b,c" becomes "c;b;a;" with a trailing
                            // semicolon. A single number with no comma is used unchanged.
                            if(phoneList.contains(",")){
                                uriStr = ""
                                var phoneArr:Array<String> = phoneList.split(",").toTypedArray()
                                for (phone in phoneArr){
                                    uriStr = phone+";"+uriStr
                                }
                            }
                            // SENDTO opens the messaging app with recipients and body filled in;
                            // the user still sends the message.
                            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$uriStr"));
                            intent.putExtra("sms_body", content)
                            startActivity(intent);
                        } else {
                            ToastUtils.showShort("请先授予发短信权限")
                        }

                    }
            })
    }

    fun getDyAppHome() {
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "getDyAppHome",
            BridgeHandler { data, function ->
                Globals.log("xxxxgetDyAppHome   " + data)
                // getDyAppHome and getDyVideo behave the same, passing the raw data to JumpDY.
                AppActivityManager.JumpDY(this,data)
            })
    }

    fun getDyVideo() {
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "getDyVideo",
            BridgeHandler { data, function ->
                Globals.log("xxxxgetDyVideo   " + data)
                AppActivityManager.JumpDY(this,data)
            })
    }

    fun openUrl() {
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "openUrl",
            BridgeHandler { data, function ->
                val url = JSONObject(data).getString("url");
                Globals.log("xxxx openUrl   " + url)
                AppActivityManager.JumpBrowser(this, url)
            })
    }

    fun showAgreement() {
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "showAgreement",
            BridgeHandler { data, function ->
                val url = JSONObject(data).getString("url");
                Globals.log("xxxx showAgreement   " + url)
                // The second argument of show is the fragment tag, so the URL becomes the dialog's
                // tag. No arguments are set on the dialog here.
                WebBottomDialog().show(supportFragmentManager, url)
            })
    }

    fun linkWechat() {
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "linkWechat",
            BridgeHandler { data, function ->
                val cm: ClipboardManager = this.getSystemService(
                    CLIPBOARD_SERVICE
                ) as ClipboardManager
                // Copies the raw page data to the clipboard under the label "weCode" before
                // jumping, so the text is ready to paste in the target app.
                cm.setPrimaryClip(ClipData.newPlainText("weCode", data))
                AppActivityManager.JumpWX(AppActivityManager.getCurrentActivity())
            })
    }

    fun exportTable() {
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "exportTable",
            BridgeHandler { data, function ->
                Globals.log("xxxxexportTable " + data)
                // The raw data is the download URL. Files are stored in an "xy" folder under
                // FileDownloader's default root.
                val cachePath =
                    FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "xy"
                //开始下载
                downFileAndShare(data, cachePath)
            });

    }

    /**
     * setPath with true treats cachePath as a directory, and the library picks the file name. Only
     * completed acts, by sharing the file; the other callbacks only log.
     */
    fun downFileAndShare(url: String, cachePath: String) {
        Globals.log("completed cachePath" + cachePath)
        FileDownloader.getImpl().create(url)
            .setPath(cachePath, true)
            .setListener(object : FileDownloadListener() {
                override fun pending(
                    baseDownloadTask: BaseDownloadTask,
                    i: Int,
                    i1: Int
                ) {
                    Globals.log(" pending Not yet implemented")
                }

                override fun progress(
                    baseDownloadTask: BaseDownloadTask,
                    i: Int,
                    i1: Int
                ) {
                    Globals.log(" progress  Not yet implemented")
                }

                override fun completed(baseDownloadTask: BaseDownloadTask?) {
                    Globals.log("completed  Not yet implemented")
                    if (baseDownloadTask != null) {
                        // Rebuilds the full path from the directory and the name the download task
                        // reports.
                        shareFile(cachePath + "/" + baseDownloadTask.filename)
                    }
                }

                override fun paused(
                    baseDownloadTask: BaseDownloadTask,
                    i: Int,
                    i1: Int
                ) {
                    Globals.log("paused  Not yet implemented")
                }

                override fun error(
                    baseDownloadTask: BaseDownloadTask,
                    throwable: Throwable
                ) {
                    // A failed download produces only a log line, with no toast and no bridge
                    // reply.
                    Globals.log("error  Not yet implemented")
                }

                override fun warn(baseDownloadTask: BaseDownloadTask) {
                    Globals.log("warn  Not yet implemented")
                }
            }).start()
    }

    private fun shareFile(fileName: String) {
        var uri: Uri
        var file: File = File(fileName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                App.application,
                "com.prirebex.auto.api.VersionProvide",
                file
            )
        } else {
            uri = Uri.fromFile(file)
        }
        val share = Intent(Intent.ACTION_SEND)
        share.putExtra(Intent.EXTRA_STREAM, uri)
        share.setType("*/*")
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        share.addCategory(Intent.CATEGORY_DEFAULT)
        // Checking for a resolving activity first avoids ActivityNotFoundException and shows a
        // toast instead.
        if (share.resolveActivity(packageManager) != null) {
            this.startActivity(share)
        } else {
            ToastUtils.showShort("没有可以处理该文件的应用")
        }
    }

    @SuppressLint("NewApi")
    fun startAlbum() {
        // The picker opens whether or not the camera permission was granted. It returns at most
        // one PNG, and GIFs are filtered out.
        findViewById<BridgeWebView>(R.id.mWebView)?.registerHandler(
            "chooseImage",
            BridgeHandler { data, function ->
                XXPermissions.with(this)
                    .permission(Permission.CAMERA)
                    .request { permissions, allGranted ->
                        ImagePicker.withCrop(RedBookPresenter())//指定presenter
                            .setMaxCount(1)
                            .showCamera(true)
                            .setColumnCount(4)//每行显示个数
                            .mimeTypes(MimeType.PNG)//限定选择图片的类型
                            .filterMimeTypes(MimeType.GIF)//GIF不能被压缩和裁剪，制定需要过滤掉的类型
                            .showCamera(true)
                            .setFirstImageItem(null)
                            .setVideoSinglePick(true)
                            .setMaxVideoDuration(2000)//最大允许选择的视频时长
                            .pick(
                                this,
                                object : OnImagePickCompleteListener {
                                    override fun onImagePickComplete(items: ArrayList<ImageItem>) {
                                        // An empty selection returns without calling back, so the
                                        // page gets no reply.
                                        if (items.size == 0) {
                                            return
                                        }
                                        var imageItem = items.get(0)
                                        try {
                                            var encodedImg: String? = null
                                            // The crop output is preferred. After that, the
                                            // content URI is resolved to a file path, and as a
                                            // last resort the item's raw path is used.
                                            if (imageItem.cropUrl != null && imageItem.cropUrl.length > 0) {
                                                var image: Bitmap? = getDiskBitmap(imageItem.cropUrl)
                                                if(image != null) {
                                                    encodedImg =
                                                        encodeToBase64(image)
                                                }
                                                // Only this branch skips the callback when encoding
                                                // fails. The other branches call back with null.
                                                if(encodedImg != null) {
                                                    function.onCallBack(encodedImg)
                                                }
                                            } else if (imageItem.uri != null) {
                                                val path =
                                                    com.yalantis.ucrop.util.FileUtils.getPath(
                                                        this@MainActivity,
                                                        imageItem.uri
                                                    )
                                                val image: Bitmap? = getDiskBitmap(path)
                                                if(image != null) {
                                                    encodedImg =
                                                        encodeToBase64(image)
                                                }
                                                function.onCallBack(encodedImg)
                                            } else {
                                                val image: Bitmap? = getDiskBitmap(imageItem.path)
                                                if(image != null) {
                                                    encodedImg =
                                                        encodeToBase64(image)
                                                }
                                                function.onCallBack(encodedImg)
                                            }

                                        } catch (e: Exception) {
                                            // Any exception is only printed, and the page gets no
                                            // callback.
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            )
                    }
            });
    }


    //压缩图片，并且转化成 base64字符串 不超过500k
    @RequiresApi(Build.VERSION_CODES.FROYO)
    @Throws(IOException::class)
    fun encodeToBase64(image: Bitmap): String {
        // The first pass is PNG, where quality has no effect. If it exceeds 500 KB, the image is
        // re-encoded as JPEG at 100, 90 and so on down to 20, nine passes at most. The loop stops
        // once quality reaches 10, so the result can still exceed 500 KB.
        var quality = 100
        val byteArrayOS = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.PNG, quality, byteArrayOS)

        // Integer division means 513,023 bytes count as 500 KB and end the loop, while 513,024
        // bytes count as 501 KB.
        while (byteArrayOS.toByteArray().size / 1024 > 500 && quality > 10) {
            byteArrayOS.reset() // 重置byteArrayOS即清空byteArrayOS
            image.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOS) // 调用compress()将bitmap写入byteArrayOS
            quality -= 10 // 每次都减少10
        }
        byteArrayOS.flush()

        byteArrayOS.close()
        // Reading the bytes after close is valid, because closing a ByteArrayOutputStream has no
        // effect.
        val byteArray = byteArrayOS.toByteArray()
        // NO_WRAP produces one line with no breaks, about four thirds the size of the bytes.
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }

    /**
     * Returns null for a missing file or a file that cannot be decoded. A null path makes File
     * throw, and that exception is caught here. The bitmap is decoded at full size without
     * sampling.
     */
    fun getDiskBitmap(pathString: String?): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val file = File(pathString)
            if (file.exists() == true) {
                bitmap = BitmapFactory.decodeFile(pathString)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    override fun onBackPressed() {
        // Steps back through the web view's history first. At the first page the task moves to the
        // back instead of finishing, so the activity and the page state stay alive.
        if (findViewById<BridgeWebView>(R.id.mWebView).canGoBack()) {
            findViewById<BridgeWebView>(R.id.mWebView).goBack()
        } else {
            moveTaskToBack(true)
        }
    }
}
