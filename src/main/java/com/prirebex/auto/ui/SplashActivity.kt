/*
 * Runs the startup gate: it checks the app version with the server and offers an APK upgrade when
 * the server's number is higher. Otherwise it fetches bundle.json, compares its versionCode with
 * the one stored under key_web_code, and downloads and unpacks bundle.zip into filesDir when the
 * server's is newer. The shared flag conf.canJumpNext stays false while this chain runs and turns
 * true once the bundle is current, could not be checked, or has been unpacked. The privacy dialog
 * and the end of the chain both call jumpAPP, which navigates only when key_privacy and
 * canJumpNext are both true, so whichever of the two finishes last performs the navigation.
 */
package com.prirebex.auto.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.alibaba.fastjson.JSONObject
import com.hjq.permissions.XXPermissions
import com.king.app.dialog.AppDialog
import com.king.app.dialog.AppDialogConfig
import com.king.app.updater.AppUpdater
import com.king.app.updater.UpdateConfig
import com.king.app.updater.callback.UpdateCallback
import com.king.app.updater.http.OkHttpManager
import com.prirebex.auto.R
import com.prirebex.auto.api.Api
import com.prirebex.auto.conf
import com.prirebex.auto.model.UserModel
import com.prirebex.auto.model.WebVersionModel
import com.prirebex.auto.network.Globals
import com.prirebex.auto.network.NetManager
import com.prirebex.auto.utils.AppActivityManager
import com.prirebex.auto.utils.BaseSharePreference
import com.prirebex.auto.utils.ToastUtils
import com.prirebex.auto.utils.ZipFileUtil
import com.stardust.app.GlobalAppContext
import com.stardust.autojs.runtime.ScriptRuntime
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : BaseActivity() {

    private val LOG_TAG: String = "SplashActivity"

    /**
     * Bound to the main looper, so posted work runs on the UI thread; doNext uses it to show the
     * upgrade dialog.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        AppActivityManager.setCurrentActivity(this)
        val versionName = getVersionName()
        findViewById<TextView>(R.id.app_version).text = versionName
        // key_privacy is false until the agreement is accepted; only the dialog's accept path
        // stores true.
        if (!BaseSharePreference.spObject.getBoolean("key_privacy", false)) {
            showAgreement()
        }
        // Runs whether or not the agreement dialog is showing, so the network checks proceed while
        // the user reads it.
        doNext()
    }

    /**
     * Only an accepted result (it == true) is handled; nothing here reacts to false, so
     * key_privacy stays false and every jumpAPP call returns early.
     */
    fun showAgreement() {
        PrivacyGuideDialog().apply {
            setOnPrivacyCallback {
                if (it) {
                    BaseSharePreference.spObject.putBoolean("key_privacy", true)
                    jumpAPP()
                }
            }
        }.show(supportFragmentManager, "privacy")
    }

    /**
     * Clears canJumpNext first, so a jumpAPP call before the chain ends shows the wait toast
     * instead of navigating. The coroutine runs on the main dispatcher, and only the version
     * request moves to IO.
     */
    fun doNext() {
        conf.canJumpNext = false
        GlobalScope.launch(Dispatchers.Main) {
            val appVersion = try {
                withContext(Dispatchers.IO) {
                    NetManager.appVersion()
                }
            } catch (e: Exception) {
                // no answer on the version: the bundle check goes on
                webVersionManager()
                return@launch
            }
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // Compares the server's number with this build's versionCode. For example, server 12
            // against installed 11 shows the upgrade dialog, while 11 or lower goes on to the
            // bundle check. The upgrade branch neither sets canJumpNext nor calls
            // webVersionManager, so the splash does not move on from here.
            if (appVersion.data!!.number!! > packageInfo.versionCode) {
                handler.post {
                    AppDialog.INSTANCE.showDialog(
                        this@SplashActivity,
                        AppDialogConfig(this@SplashActivity).apply {
                            // Cancel is hidden, so the confirm button, which starts the download,
                            // is the only choice offered.
                            setConfirm("升级").setHideCancel(true)
                                .setHideTitle(true)
                                .setContent(appVersion.data!!.description)
                                .setOnClickConfirm {
                                    downloadUpdate(
                                        appVersion.data!!.packageUrl!!,
                                        appVersion.data!!.description!!
                                    )
                                }
                        }
                    )

                }
            } else {
                webVersionManager()
            }
        }
    }

    /**
     * AppUpdater downloads from the URL and reports through the callback below. The progress views
     * are only created in onDownloading, so updateProgress does nothing until they exist.
     */
    private fun downloadUpdate(url: String, title: String) {

        val config = UpdateConfig()
        config.setUrl(url)

        var tvProgress: TextView? = null
        var progressBar: ProgressBar? = null
        // Turns bytes into a percent: 512 of 2048 gives (512 * 1.0f / 2048 * 100).toInt() = 25. A
        // progress of 0 or less shows the fetching text instead of a number.
        val updateProgress: (Long, Long) -> Unit = { progress, total ->
            if (tvProgress != null && progressBar != null) {
                if (progress > 0) {
                    val p = (progress * 1.0f / total * 100).toInt()
                    tvProgress!!.text = "正在下载… $p %"
                    progressBar!!.progress = p
                } else {
                    tvProgress!!.text = "正在获取下载…"
                }
            }
        }

        AppUpdater(this, config)
            .setHttpManager(OkHttpManager.getInstance())
            .setUpdateCallback(object : UpdateCallback {
                override fun onDownloading(isDownloading: Boolean) {
                    // true means a download is already running; only a toast is shown and no
                    // second progress dialog is opened.
                    if (isDownloading) {
                        GlobalAppContext.toast("已经在下载中,请勿重复下载")
                    } else {
                        val view: View =
                            LayoutInflater.from(this@SplashActivity).inflate(R.layout.dialog_progress, null)
                        tvProgress = view.findViewById(R.id.tvProgress)
                        progressBar = view.findViewById(R.id.progressBar)
                        view.findViewById<TextView>(R.id.tvDialogTitle).text = title
                        AppDialog.INSTANCE.showDialog(this@SplashActivity, view, false)
                    }
                }

                override fun onStart(url: String) {
                    // Passes 0, which takes the else branch of updateProgress and shows the
                    // fetching text.
                    updateProgress(0L, 100L)
                }

                override fun onProgress(progress: Long, total: Long, isChange: Boolean) {
                    // Repaints only when the library flags the value as changed.
                    if (isChange) {
                        updateProgress(progress, total)
                    }
                }

                // onFinish, onError and onCancel each close the same AppDialog before their toast.
                override fun onFinish(file: File) {
                    AppDialog.INSTANCE.dismissDialog()
                    GlobalAppContext.toast("下载完成")
                }

                override fun onError(e: java.lang.Exception) {
                    AppDialog.INSTANCE.dismissDialog()
                    GlobalAppContext.toast("下载失败")
                }

                override fun onCancel() {
                    AppDialog.INSTANCE.dismissDialog()
                    GlobalAppContext.toast("取消下载")
                }
            }).start()
    }

    /**
     * On Android R and later, all-files access is needed. If it is missing, the dialog sends the
     * user to settings with request code 2296, which onActivityResult checks before calling
     * doNext. Below R, read-storage permission is requested through XXPermissions, and doNext runs
     * only when all requested permissions are granted.
     */
    fun checkPermission() {
        Log.e("xxxxx999 ", "---" + Build.VERSION.SDK_INT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.e("xxxxx999 ", Environment.isExternalStorageManager().toString())
            if (!Environment.isExternalStorageManager()) {
                MaterialDialog.Builder(this).content(R.string.explain_all_files_access)
                    .positiveText(R.string.text_go_to_setting)
                    .negativeText(R.string.text_cancel)
                    .onPositive { dialog, which ->
                        try {
                            // Tries this app's own settings page first. If starting it throws, the
                            // catch opens the general all-files-access list under the same request
                            // code.
                            var intent =
                                Intent(
                                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + applicationContext.packageName)
                                )
                            startActivityForResult(intent, 2296)
                        } catch (e: Exception) {
                            var intent = Intent()
                            intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                            startActivityForResult(intent, 2296)
                        }
                    }
                    .show()
            } else {
                doNext()
            }
        } else {
            XXPermissions.with(this)
                // 申请单个权限
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                // 申请单个权限
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .request { permissions, all ->

                    if (all) {
                        doNext()
                    } else {
                        // On refusal only a toast is shown; the version chain is not started.
                        Toast.makeText(this, "授予权限并重启", Toast.LENGTH_LONG).show()
                    }
                }
        }
    }

    /**
     * key_app_release defaults to true, which selects the fixed release URL. When it is false,
     * bundle.json is taken from the folder of conf.WebFileUrl, so ".../dev/index.html" becomes
     * ".../dev/bundle.json".
     */
    fun webVersionManager() {

        val url = if (BaseSharePreference.spObject.getBoolean("key_app_release", true)) {
            "https://cdn.example/app/publish/resource/bundle.json"
        } else {
            conf.WebFileUrl.substringBeforeLast('/') + "/bundle.json"
        }

        NetManager.apiService.webVersion(url).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                Globals.log("xxxxxresponse. ", "" + response.isSuccessful)
                lateinit var webVersion: WebVersionModel
                lateinit var charset: Charset
                if (response.isSuccessful) {
                    // UTF-8 is the default. A charset named in Content-Type replaces it, unless it
                    // is unsupported; then the exception is logged and UTF-8 is kept.
                    charset = Charset.forName("UTF-8")
                    val source = response.body()!!.source()
                    // Pulls the whole body into the buffer, so reading from a clone sees all of it
                    // without consuming the source.
                    source.request(java.lang.Long.MAX_VALUE)
                    val buffer = source.buffer
                    val contentType = response.body()!!.contentType()
                    if (contentType != null) {
                        try {
                            charset = contentType.charset(charset)!!
                        } catch (e: UnsupportedCharsetException) {
                            e.printStackTrace()
                        }
                    }
                    webVersion = JSONObject.parseObject(
                        buffer.clone()
                            .readString(charset), WebVersionModel::class.java
                    )


                    // The default of 0 means a first run downloads any bundle whose versionCode is
                    // above 0. With 3 stored, a server value of 4 triggers downFile, while 3 or
                    // less goes straight to jumpAPP.
                    val oldWebCode = BaseSharePreference.spObject.getInt("key_web_code", 0)
                    Globals.log("xxxxweb", "" + webVersion.versionCode)
                    Globals.log("xxxxweb33", "" + oldWebCode)
                    if (webVersion.versionCode > oldWebCode) {

                        downFile(webVersion.versionCode)
                    } else {
                        conf.canJumpNext = true
                        jumpAPP()
                    }
                } else {
                    // An unsuccessful response, like onFailure below, still lets the app continue
                    // with whatever bundle is already on disk.
                    conf.canJumpNext = true
                    jumpAPP()
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.e("Download", "error :" + t.message);
                conf.canJumpNext = true
                jumpAPP()
            }
        })


    }

    /**
     * Chooses bundle.zip by the same key_app_release rule as bundle.json. A successful response
     * hands the body to DownloadZipFileTask. On failure only a toast appears and canJumpNext stays
     * false, so jumpAPP keeps showing the wait message.
     */
    fun downFile(versionCode: Int) {
        val url = if (BaseSharePreference.spObject.getBoolean("key_app_release", true)) {
            "https://cdn.example/app/publish/resource/bundle.zip"
        } else {
            conf.WebFileUrl.substringBeforeLast('/') + "/bundle.zip"
        }

        NetManager.apiService.getZipFile(url).enqueue(object : Callback<ResponseBody> {
            override fun
                    onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    Log.e("Download", "server contacted and has file")
                    // versionCode travels with the task, so it is stored only after the unzip
                    // succeeds.
                    DownloadZipFileTask(this@SplashActivity, versionCode).execute(response.body())
                    Log.e("Download", "file download was a success? ")
                } else {
                    ToastUtils.showShort("应用数据异常，请重启App")
                    Log.e("Download", "server contact failed")
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e("Download", "error :" + t.message)
                ToastUtils.showShort("应用数据异常，请重启App")
            }
        })
    }

    /**
     * Writes the zip body to filesDir on the AsyncTask's background thread, unpacks it, records
     * the bundle version and navigates. It is a nested class, not an inner one, so it cannot call
     * the activity's jumpAPP and keeps its own copy, working through mActivity.
     */
    private class DownloadZipFileTask(var mActivity: BaseActivity, val versionCode: Int) :
        AsyncTask<ResponseBody, Pair<Int, Long>, String?>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: ResponseBody?): String? {

            // Only the first body is used. A null body saves nothing and leaves canJumpNext false.
            if (params[0] != null)
                saveToDisk(params[0]!!)

            return null
        }

        override fun onPostExecute(result: String?) {

        }

        /**
         * Receives the pairs sent through doProgress on the UI thread; the (100, 100) pair sent
         * after the copy loop shows the success toast.
         */
        override fun onProgressUpdate(vararg progress: Pair<Int, Long>) {

            Log.d("API123", progress[0].second.toString())

            if (progress[0].first == 100)
                Toast.makeText(
                    ScriptRuntime.getApplicationContext(),
                    "File downloaded successfully",
                    Toast.LENGTH_SHORT
                ).show()
        }

        /**
         * Wraps publishProgress so the copy loop in saveToDisk can report each chunk.
         */
        fun doProgress(progressDetails: Pair<Int, Long>) {
            publishProgress(progressDetails)
        }

        private fun saveToDisk(body: ResponseBody) {
            try {
                // Always writes the same file name, so a new download overwrites the previous zip.
                val destinationFile =
                    File(mActivity.filesDir.toString(), "/qiyoutui.zip")

                var input: InputStream? = null
                var os: OutputStream? = null

                try {
                    input = body.byteStream()

                    os = FileOutputStream(destinationFile)

                    // Copies in 4096-byte chunks, with progress as the running byte total. For
                    // example, a 10000-byte body reports 4096, 8192 and then 10000.
                    val data = ByteArray(4096)
                    var count: Int
                    var progress: Int = 0
                    val fileSize: Long = body.contentLength()
                    Log.d("xxxxxxxTAG", "File Size=$fileSize")

                    count = input.read(data)
                    while (count != -1) {
                        os.write(data, 0, count)
                        progress += count
                        doProgress(Pair(progress, fileSize))

                        Log.d(
                            "xxxxxxxTAG",
                            "Progress: $progress/$fileSize >>>> " + progress.toFloat() / fileSize
                        )
                        count = input.read(data)
                    }

                    // Flushes before unzipping, so the archive on disk is complete when
                    // UnZipFolder reads it.
                    os.flush()

                    doProgress(Pair(100, 100L))

                    try {

                        // Unpacks into filesDir/qiyoutui. key_web_code is written only after this
                        // returns, so a failed unzip keeps the old code and the next launch
                        // downloads again.
                        ZipFileUtil.UnZipFolder(
                            mActivity.filesDir.toString() + "/qiyoutui.zip",
                            mActivity.filesDir.toString() + "/qiyoutui"
                        )
                        BaseSharePreference.spObject.putInt("key_web_code", versionCode)


                        // Sets the flag before calling jumpAPP, which would otherwise only show
                        // the wait toast.
                        conf.canJumpNext = true
                        jumpAPP()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ToastUtils.showShort("应用数据异常，请重启App")
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                    // Reports (-1, -1) for a copy failure; onProgressUpdate only logs it, and no
                    // navigation follows.
                    doProgress(Pair(-1, -1L))
                    Log.d("xxxxTAGeee", e.toString())
                } finally {
                    // Both streams are closed in finally, whether the copy succeeded or threw.
                    input?.close()

                    os?.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Log.d("xxxxTAG", "Failed to save the file!")
            }
        }

        /**
         * Same gate as the activity's jumpAPP, but it waits 3 seconds first. It treats a stored
         * user whose toString is shorter than 10 characters as no user. It runs on the task's
         * background thread, so the sleep does not block the UI.
         */
        fun jumpAPP() {
            val userModel: Any? =
                BaseSharePreference.spObject.getBean("key_user");
            Globals.log("xxxxxuserModel", "" + userModel);

            if (!BaseSharePreference.spObject.getBoolean("key_privacy", false)) {
                return
            }

            if (conf.canJumpNext) {
                Thread.sleep(3000);
                // A missing bean gives the string "null", 4 characters, so it also leads to
                // LoginActivity.
                if (userModel.toString().length < 10) {
                    mActivity.startActivity(
                        Intent(
                            mActivity,
                            LoginActivity::class.java
                        )
                    );
                    mActivity.finish()
                } else {
                    (userModel as UserModel).apply {
                        // Copies the stored authorization into Api.token before MainActivity
                        // opens.
                        Api.token = authorization
                    }
                    mActivity.startActivity(
                        Intent(
                            mActivity,
                            MainActivity::class.java
                        )
                    );
                    mActivity.finish()
                }
            } else {
                ToastUtils.showLong("请稍候，数据正在初始化中");
            }
        }

    }

    /**
     * Handles only request code 2296 from checkPermission. On R and later it restarts the chain
     * with doNext once all-files access is granted; otherwise it shows a toast and stops.
     */
    public override fun
            onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2296) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    // perform action when allow permission success
                    doNext()
                } else {
                    Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    /**
     * Called from the privacy dialog and from webVersionManager. Without key_privacy it returns
     * silently; without canJumpNext it shows the wait toast. With a stored user bean it sets
     * Api.token and opens MainActivity, otherwise LoginActivity, and it finishes the splash either
     * way.
     */
    fun jumpAPP() {

        val userModel: Any? =
            BaseSharePreference.spObject.getBean("key_user");
        Globals.log("xxxxxuserModel22", "   " + TextUtils.isEmpty(userModel.toString()));

        if (!BaseSharePreference.spObject.getBoolean("key_privacy", false)) {
            return
        }
        if (conf.canJumpNext) {

            // Unlike the nested copy, this checks for null or an empty string rather than a length
            // below 10.
            if (userModel == null || TextUtils.isEmpty(userModel.toString())) {
                startActivity(Intent(this, LoginActivity::class.java));
                finish();
            } else {
                (userModel as UserModel).apply {
                    Api.token = authorization
                }
                startActivity(Intent(this, MainActivity::class.java));
                finish();
            }
        } else {
            ToastUtils.showLong("请稍候，数据正在初始化中");
        }
    }
}
