package com.prirebex.auto.webview

import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient

/**
 * The main screen's page client: the bridge's, so the page's messages reach MainActivity's handlers.
 */
class MyWebViewClient(webView: BridgeWebView) : BridgeWebViewClient(webView)
