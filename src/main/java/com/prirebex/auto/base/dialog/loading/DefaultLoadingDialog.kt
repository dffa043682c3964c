/*
 * Builds the standard loading dialog and shows its message line only when the title is non-null
 * and not blank.
 */
package com.prirebex.auto.base.dialog.loading

import android.app.Dialog
import android.content.Context

class DefaultLoadingDialog : LoadingDialogCreate {
    override fun createLoadingDialog(context: Context, title: String?): Dialog {
        return LoadingDialog.Builder(context)
            .setMessage(title)
            .setShowMessage(!title.isNullOrBlank())
            .create()
    }
}
