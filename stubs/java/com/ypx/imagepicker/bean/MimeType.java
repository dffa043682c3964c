/* Part of the image picker stand-in (see ImagePicker): the image types a pick may be limited to. */
package com.ypx.imagepicker.bean;

public enum MimeType {
    PNG("image/png"),
    GIF("image/gif");

    final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
