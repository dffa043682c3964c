/*
 * Sets up process-wide services when the app process starts. GlobalAppContext is set first because
 * Pref reads its preferences through that context. The instance is then stored, network watching
 * starts, WebView is configured and FileDownloader is set up.
 */
package com.prirebex.auto

import android.app.Application
import android.os.Build
import android.util.Log
import android.webkit.WebView
import com.liulishuo.filedownloader.FileDownloader
import com.prirebex.auto.autojs.AutoJs
import com.prirebex.auto.autojs.GlobalKeyObserver
import com.stardust.app.GlobalAppContext
import com.xy.network.NetworkManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        GlobalAppContext.set(this)
        AutoJs.initInstance(this)
        Log.e("APP", "测试启动APP")
        GlobalKeyObserver.init()
        // Stable mode is written to preferences as true on every launch, whatever value was stored
        // before.
        Pref.setStableMode(true)


        application = this

        NetworkManager.initNetWatch(this)
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            // From API 28, apps running WebView in more than one process must give each process
            // its own data directory suffix.
            WebView.setDataDirectorySuffix(Application.getProcessName())
        }
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        FileDownloader.setup(this)
    }
    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var application: Application
    }
}
