package com.prirebex.auto.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {
    /**
     * Writes the bitmap as a JPEG into the folder dir and has the gallery scan it; the file, or
     * null when it can't be written.
     */
    fun saveBitmap(context: Context, bitmap: Bitmap, dir: String): File? {
        val folder = File(dir)
        if (!folder.isDirectory && !folder.mkdirs()) return null
        val file = File(folder, "${System.currentTimeMillis()}.jpg")
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            MediaScannerConnection.scanFile(context, arrayOf(file.path), null, null)
            file
        } catch (e: IOException) {
            null
        }
    }
}
