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
        val builder = SpannableStringBuilder("我已阅读并同意")
        appendLink(activity, builder, "《服务协议》") { AgreementActivity.startServer(activity) }
        builder.append("和")
        appendLink(activity, builder, "《隐私政策》") { AgreementActivity.startPrivacy(activity) }
        checkBox.text = builder
        checkBox.movementMethod = LinkMovementMethod.getInstance()
        checkBox.highlightColor = Color.TRANSPARENT
    }

    fun appendLink(activity: Activity, builder: SpannableStringBuilder, text: String, open: () -> Unit) {
        val start = builder.length
        builder.append(text)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = open()

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(activity, R.color.colorPrimary)
                ds.isUnderlineText = false
            }
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
