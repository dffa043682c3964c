/*
 * Shows a caller's view inside the dialog_base layout in a dialog whose width is set from the
 * screen size.
 */
package com.prirebex.auto.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.prirebex.auto.R;

public class WarnDialog extends Dialog {
    public WarnDialog(Context context, View view) {
        super(context);
        initView(context, view);
    }

    /**
     * Called from the constructor; view must have no parent, since addView throws for a view
     * already attached elsewhere.
     */
    public void initView(Context context, View view) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_base, null);
        LinearLayout linearLayout = contentView.findViewById(R.id.linear_layout);
        // Clears any children in the container so the passed view is the only child.
        linearLayout.removeAllViews();
        linearLayout.addView(view);
        addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);
        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is the default display width minus 150 pixels; e.g. a 1080-pixel-wide display
        // gives 930.
        params.width = defaultDisplay.getWidth() - 150;
        getWindow().setAttributes(params);
    }
}
