/*
 * Process-wide holder for the loading-dialog factory. It starts with the default factory, can be
 * swapped at any time, and each createLoadingDialog call delegates to whichever factory was set
 * most recently.
 */
package com.prirebex.auto.base.dialog.loading

import android.app.Dialog
import android.content.Context

object LoadingDialogProvider {
    private var loadingDialogCreate: LoadingDialogCreate = DefaultLoadingDialog()
    fun setLoadingDialogCreate(loadingDialogCreate: LoadingDialogCreate) {
        LoadingDialogProvider.loadingDialogCreate = loadingDialogCreate
    }

    fun createLoadingDialog(context: Context, title: String?): Dialog {
        return loadingDialogCreate.createLoadingDialog(context, title)
    }
}
