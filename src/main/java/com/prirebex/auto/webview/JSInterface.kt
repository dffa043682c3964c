package com.prirebex.auto.webview

import android.app.Activity

/**
 * The object MainActivity gives the page as "ddjs"; it holds the activity.
 */
class JSInterface(private val activity: Activity)
