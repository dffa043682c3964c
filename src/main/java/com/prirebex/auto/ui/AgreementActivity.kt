/*
 * Shows a titled web page for an agreement screen. The companion starters put a url, a display
 * name and a mode number into the Intent. onCreate puts the name in the toolbar title and loads
 * the url into a WebView with JavaScript turned off. The toolbar's navigation button finishes the
 * activity, and onDestroy destroys the WebView.
 */
package com.prirebex.auto.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.prirebex.auto.R

class AgreementActivity : AppCompatActivity() {

    /******* 启动方法 */
    companion object {
        /**
         * Mode numbers sent as the "mode" extra; each starter below writes one of them alongside
         * the url and name.
         */
        private const val MODE_AGREEMENT = 2 //用户使用协议
        private const val MODE_PRIVACY = 0 //隐私政策
        private const val MODE_READER = 3 // 阅读模式
        private const val MODE_SERVICE = 1 //服务协议

        /**
         * Opens a fixed page with mode MODE_SERVICE, so callers pass only a Context.
         */
        fun startServer(context: Context) {
            val intent = Intent(context, AgreementActivity::class.java)
            intent.putExtra("url", "http://h5.vendor.example/agreement/user.html")
            intent.putExtra("name", "服务协议")
            intent.putExtra("mode", MODE_SERVICE)
            context.startActivity(intent)
        }

        fun startPrivacy(context: Context) {
            val intent = Intent(context, AgreementActivity::class.java)
            intent.putExtra("url", "http://h5.vendor.example/agreement/privacy.html")
            intent.putExtra("name", "隐私政策")
            intent.putExtra("mode", MODE_PRIVACY)
            context.startActivity(intent)
        }

        /**
         * Generic starter where the caller supplies both the toolbar title and the page address;
         * the mode is always MODE_AGREEMENT.
         */
        fun startAgreement(context: Context, title: String, url: String) {
            val intent = Intent(context, AgreementActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("name", title)
            intent.putExtra("mode", MODE_AGREEMENT)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        findViewById<AppCompatTextView>(R.id.titleTV).text = intent.getStringExtra("name")
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Wide viewport together with overview mode zooms a page laid out for a larger width out
        // so it fits the screen.
        val webSettings = findViewById<WebView>(R.id.webView).settings
        //设置WebView的一些属性
        webSettings.useWideViewPort = true //自适应屏幕
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptEnabled = false

        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
            }
        }
        // The url extra is required: each starter sets it, and starting this activity without it
        // throws a NullPointerException here.
        val url = intent.getStringExtra("url")!!
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is looked up again by id because no reference to it is kept in a field.
        findViewById<WebView>(R.id.webView).destroy()
    }
}
