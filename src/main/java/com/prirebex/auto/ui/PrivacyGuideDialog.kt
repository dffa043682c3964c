/*
 * Shows the privacy guide as a dialog that back presses and outside taps can't close. Its text
 * reuses Constants.agreementLinks and appends the closing sentence. Each button reports to the
 * callback, if one was set, before it dismisses the dialog.
 */
package com.prirebex.auto.ui

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.prirebex.auto.R
import com.prirebex.auto.network.Constants

/**
 * 隐私政策引导：同意回调 true 并关闭；不同意回调 false 并退出
 */
class PrivacyGuideDialog : DialogFragment() {
    /**
     * Kept only in this instance; a fragment the system recreates has none, so its buttons just
     * dismiss.
     */
    private var onPrivacyCallback: ((Boolean) -> Unit)? = null

    fun setOnPrivacyCallback(callback: (Boolean) -> Unit) {
        onPrivacyCallback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        isCancelable = false
        val view = inflater.inflate(R.layout.dialog_privacy_guide, container, false)
        // Taken once here, so the click handlers use this activity without calling requireActivity
        // later.
        val activity = requireActivity()
        val builder = Constants.agreementLinks(activity, "欢迎使用！请您仔细阅读")
        builder.append("，点击“同意”即表示您已阅读并同意全部条款。")
        view.findViewById<TextView>(R.id.contentTV).apply {
            text = builder
            movementMethod = LinkMovementMethod.getInstance()
        }
        view.findViewById<View>(R.id.agreeTV).setOnClickListener {
            onPrivacyCallback?.invoke(true)
            dismiss()
        }
        view.findViewById<View>(R.id.disagreeTV).setOnClickListener {
            onPrivacyCallback?.invoke(false)
            dismiss()
            // Refusing the guide also closes the screen that showed it.
            activity.finish()
        }
        return view
    }
}
