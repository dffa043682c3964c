/*
 * Builds the agreement sentence used by the login check box and the privacy dialog: a prefix
 * followed by two clickable titles that open the service and privacy pages. Each title is appended
 * to the builder and then covered by a ClickableSpan over exactly the characters just appended.
 */
package com.prirebex.auto.network

import android.app.Activity
import android.graphics.Color
import android.os.Environment
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import androidx.core.content.ContextCompat
import com.prirebex.auto.R
import com.prirebex.auto.ui.AgreementActivity

object Constants {
    /** The gallery folder saved images go to. */
    val FILE_IMG_VIDEO: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path

    /**
     * Puts the agreement line on the check box: 《服务协议》 and 《隐私政策》 open their pages.
     */
    fun assembleAgreement(activity: Activity, checkBox: CheckBox) {
        checkBox.text = agreementLinks(activity, "我已阅读并同意")
        // Without LinkMovementMethod the spans are drawn, but taps on them never reach onClick;
        // the transparent highlight hides the tap background.
        checkBox.movementMethod = LinkMovementMethod.getInstance()
        checkBox.highlightColor = Color.TRANSPARENT
    }

    /** The prefix, then 《服务协议》和《隐私政策》, each opening its page. */
    fun agreementLinks(activity: Activity, prefix: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder(prefix)
        appendLink(activity, builder, "《服务协议》") { AgreementActivity.startServer(activity) }
        builder.append("和")
        appendLink(activity, builder, "《隐私政策》") { AgreementActivity.startPrivacy(activity) }
        return builder
    }

    private fun appendLink(activity: Activity, builder: SpannableStringBuilder, text: String, open: () -> Unit) {
        // The span starts at the length before the append. For the prefix 我已阅读并同意 (7 characters),
        // 《服务协议》 (6 characters) is covered from 7 to 13.
        val start = builder.length
        builder.append(text)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = open()

            // The link colour comes from colorPrimary and the underline is turned off, replacing
            // the default link look.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(activity, R.color.colorPrimary)
                ds.isUnderlineText = false
            }
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
