/*
 * Factory contract that makes a loading dialog from a context and an optional title.
 */
package com.prirebex.auto.base.dialog.loading

import android.app.Dialog
import android.content.Context

interface LoadingDialogCreate {
    fun createLoadingDialog(context: Context, title: String?): Dialog
}
