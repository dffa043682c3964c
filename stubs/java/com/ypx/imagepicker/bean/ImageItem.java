/* Part of the image picker stand-in (see ImagePicker): one chosen image. */
package com.ypx.imagepicker.bean;

import android.net.Uri;

public class ImageItem {
    public String cropUrl;
    public Uri uri;
    public String path;
}
