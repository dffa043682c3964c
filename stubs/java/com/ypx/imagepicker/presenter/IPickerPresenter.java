/* Part of the image picker stand-in (see ImagePicker): the app's side of a pick. */
package com.ypx.imagepicker.presenter;

import android.content.Context;

public interface IPickerPresenter {
    /** Tells the user why the pick could not go on. */
    void tip(Context context, String msg);
}
