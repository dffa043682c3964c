/*
 * Stand-in for JsBridge's BridgeWebView (com.github.lzyzsd.jsbridge), which no registry serves: a
 * WebView whose page calls named native handlers. The page sends a message by loading the bridge URL
 * jsbridge://call?handler=NAME&callbackId=ID&data=DATA (its script's callHandler does so), which
 * BridgeWebViewClient hands to the handler; onCallBack answers by loading
 * javascript:WebViewJavascriptBridge._answer(ID, DATA), which runs the page's callback.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    static final String PAGE_SCRIPT = "javascript:(function(){if(window.WebViewJavascriptBridge)return;"
            + "var n=0,c={};window.WebViewJavascriptBridge={callHandler:function(h,d,f){var id=String(++n);c[id]=f;"
            + "var i=document.createElement('iframe');i.style.display='none';i.src='jsbridge://call?handler='"
            + "+encodeURIComponent(h)+'&callbackId='+id+'&data='+encodeURIComponent(d==null?'':typeof d=='string'?d:JSON.stringify(d));"
            + "document.documentElement.appendChild(i);setTimeout(function(){i.remove()},0)},"
            + "_answer:function(id,d){var f=c[id];delete c[id];if(f)f(d)}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'))})()";
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /** Hands a bridge URL to its handler; false when the URL is no bridge message. */
    boolean handleMessage(String url) {
        Uri uri = Uri.parse(url);
        if (!"jsbridge".equals(uri.getScheme())) {
            return false;
        }
        BridgeHandler handler = handlers.get(uri.getQueryParameter("handler"));
        String callbackId = uri.getQueryParameter("callbackId");
        if (handler != null) {
            handler.handler(uri.getQueryParameter("data"), data -> answer(callbackId, data));
        }
        return true;
    }

    private void answer(String callbackId, String data) {
        String script = "javascript:WebViewJavascriptBridge._answer(" + JSONObject.quote(callbackId) + ","
                + JSONObject.quote(data) + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(script);
        } else {
            mainHandler.post(() -> loadUrl(script));
        }
    }
}
