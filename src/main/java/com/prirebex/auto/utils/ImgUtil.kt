package com.prirebex.auto.utils

import android.util.Size
import kotlin.math.roundToInt

object ImgUtil {
    /**
     * The size of a width x height image scaled to fit within maxWidth x maxHeight, aspect kept
     * (at least 1 x 1).
     */
    fun getImageSize(width: Int, height: Int, maxWidth: Int, maxHeight: Int): Size {
        val scale = minOf(maxWidth.toFloat() / width, maxHeight.toFloat() / height)
        return Size(maxOf(1, (width * scale).roundToInt()), maxOf(1, (height * scale).roundToInt()))
    }
}
