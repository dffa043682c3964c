/*
 * Stand-in for RWidgetHelper's RTextView, which no registry serves: a plain TextView (the library
 * adds shape and state styling from XML attributes, which the layouts here do not use).
 */
package com.ruffian.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RTextView extends TextView {
    public RTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
