/*
 * Starts WeChat and Alipay payments and reports each outcome through a callback that takes a
 * success flag and a message. register builds a Payment, which creates and registers the WeChat
 * API once. wechatPay checks that WeChat is installed and recent enough, stores the callback in
 * the shared companion field and sends a PayReq built from the order JSON. alipay either opens an
 * alipays deep link or runs PayTask on a background thread and posts the result back to the main
 * thread. Each failure message is shown as a toast and passed to the callback.
 */
package com.prirebex.auto.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import kotlin.concurrent.thread

class Payment private constructor(context: Context) {
    private val iwxapi: IWXAPI

    init {
        val appId = "YOUR_WECHAT_APP_ID"
        // The same app id is used both to create and to register the API.
        iwxapi = WXAPIFactory.createWXAPI(context, appId, false)
        iwxapi.registerApp(appId)
    }

    fun wechatPay(context: Context, data: JSONObject, listener: (success: Boolean, msg: String) -> Unit) {
        // The toast and callback are posted to the main looper, so on early failure the callback
        // fires after this method has already returned.
        val handler = Handler(Looper.getMainLooper())

        if (!iwxapi.isWXAppInstalled) {
            handler.post {
                val str = "未安装微信"
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show()
                listener.invoke(false, str)
            }
            return
        } else if (iwxapi.wxAppSupportAPI < Build.PAY_SUPPORTED_SDK_INT) {
            // Installed WeChat is too old to support payments
            handler.post {
                val str = "微信需要升级！"
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show()
                listener.invoke(false, str)
            }
            return
        }

        // Each call overwrites this shared field, so only the latest listener is kept; nothing
        // here clears it.
        mPayResultListener = listener

        val request = PayReq()
        // optString yields an empty string for a missing key, so absent fields are sent without
        // any error here.
        request.appId = data.optString("appid")
        request.partnerId = data.optString("partnerid")
        request.prepayId = data.optString("prepayid")
        request.nonceStr = data.optString("noncestr")
        request.timeStamp = data.optString("timestamp")
        request.packageValue = data.optString("package")
        request.sign = data.optString("sign")
        iwxapi.sendReq(request)
    }

    fun alipay(context: Activity, orderInfo: String, listener: (Boolean, String?) -> Unit) {
        val handler = Handler(Looper.getMainLooper())

        if (!isAlipayInstalled(context)) {
            handler.post {
                val str = "未安装支付宝！"
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show()
                listener.invoke(false, str)
            }
            return
        }

        // This branch reports success with an empty message as soon as the activity starts, on the
        // calling thread, without waiting for the payment to finish.
        if (orderInfo.startsWith("alipays://platformapi/startapp")) {
            val intent = Intent()
            intent.data = Uri.parse(orderInfo)
            context.startActivity(intent)
            listener.invoke(true, "")
        } else {
            // payV2 blocks until it returns a result, so it runs on a worker thread, and each
            // outcome is posted back through the handler.
            thread {
                val payTask = PayTask(context)
                val payResult = PayResult(payTask.payV2(orderInfo, true))

                val msg = payResult.result

                // Only the status "9000" counts as success; any other value, including a null
                // status, takes the failure branch.
                if (payResult.resultStatus == "9000") {
                    handler.post {
                        Toast.makeText(context, "支付成功！", Toast.LENGTH_SHORT).show()
                        listener.invoke(true, msg)
                    }
                } else {
                    handler.post {
                        var errMsg = if (TextUtils.isEmpty(msg)) "支付失败！" else msg
                        // For example, a null status with an empty result gives "(null)" followed
                        // by the default failure text.
                        errMsg = "(${payResult.resultStatus})${errMsg}"
                        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
                        listener.invoke(false, errMsg)
                    }
                }
            }
        }
    }

    private fun isAlipayInstalled(context: Context): Boolean {
        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // The check returns true when any installed activity resolves a view intent for the
        // alipays URI.
        val componentName = intent.resolveActivity(context.packageManager)
        return componentName != null
    }

    companion object {
        var mPayResultListener: ((success: Boolean, msg: String) -> Unit)? = null

        /**
         * Each call builds and registers a new instance; none is cached.
         */
        fun register(context: Context): Payment {
            return Payment(context)
        }
    }

    internal class PayResult(rawResult: Map<String, String>?) {
        var resultStatus: String? = null
            private set
        var memo: String? = null
            private set
        var result: String? = null
            private set

        init {
            if (rawResult != null) {
                // Unknown keys are ignored, and a null map leaves all three fields null.
                for (key in rawResult.keys) {
                    when (key) {
                        "resultStatus" -> resultStatus = rawResult[key]
                        "result" -> result = rawResult[key]
                        "memo" -> memo = rawResult[key]
                    }
                }
            }
        }

        override fun toString(): String {
            // The braces are literal, so the output reads like resultStatus={9000};memo={...}.
            return "resultStatus={$resultStatus};memo={$memo};result={$result}"
        }
    }
}
