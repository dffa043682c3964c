/* Part of the JsBridge stand-in (see BridgeWebView): sends a handler's answer back to the page. */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
