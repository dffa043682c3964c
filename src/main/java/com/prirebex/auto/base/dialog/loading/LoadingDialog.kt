/*
 * Builds a loading dialog from the dialog_loading layout. The builder's message goes into
 * tv_message, and that text is hidden when the builder is told not to show it.
 */
package com.prirebex.auto.base.dialog.loading

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.prirebex.auto.R

/** A spinner with an optional message. */
class LoadingDialog(context: Context) : Dialog(context) {
    class Builder(private val context: Context) {
        private var message: String? = null
        private var showMessage = true

        fun setMessage(message: String?) = apply { this.message = message }

        fun setShowMessage(show: Boolean) = apply { showMessage = show }

        fun create(): LoadingDialog {
            val dialog = LoadingDialog(context)
            val view = View.inflate(context, R.layout.dialog_loading, null)
            val text = view.findViewById<TextView>(R.id.tv_message)
            text.text = message
            // showMessage starts as true, so a builder with no setMessage call still shows an
            // empty text unless setShowMessage(false) is called.
            text.visibility = if (showMessage) View.VISIBLE else View.GONE
            dialog.setContentView(view)
            return dialog
        }
    }
}
