package com.prirebex.auto.imagePicker

import android.content.Context
import com.prirebex.auto.utils.ToastUtils
import com.ypx.imagepicker.presenter.IPickerPresenter

/**
 * The app's side of an image pick: its tips show as toasts.
 */
class RedBookPresenter : IPickerPresenter {
    override fun tip(context: Context, msg: String) {
        ToastUtils.showShort(msg)
    }
}
