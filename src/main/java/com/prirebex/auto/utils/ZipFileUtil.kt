/*
 * Extracts a zip file by streaming its entries in order and writing each one under outDir at its
 * entry path.
 */
package com.prirebex.auto.utils

import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipInputStream

object ZipFileUtil {
    /**
     * 解压 zipPath 到 outDir：每个条目（含目录）按原路径放入
     */
    @JvmStatic
    fun UnZipFolder(zipPath: String, outDir: String) {
        ZipInputStream(FileInputStream(zipPath)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(outDir, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Parent folders are made for files too, because an archive may list a file
                    // without an entry for its directory.
                    file.parentFile?.mkdirs()
                    // copyTo reads only the current entry's bytes, until the next nextEntry call.
                    file.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
