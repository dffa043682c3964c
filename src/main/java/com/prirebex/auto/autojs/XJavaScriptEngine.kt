/*
 * Extends the loop-based engine so that script files carrying the encrypted header are decrypted
 * and run as in-memory string sources. Other sources, and files without that header, go to the
 * superclass unchanged.
 */
package com.prirebex.auto.autojs

import android.content.Context
import com.stardust.autojs.engine.LoopBasedJavaScriptEngine
import com.stardust.autojs.engine.encryption.ScriptEncryption
import com.stardust.autojs.script.EncryptedScriptFileHeader
import com.stardust.autojs.script.JavaScriptFileSource
import com.stardust.autojs.script.ScriptSource
import com.stardust.autojs.script.StringScriptSource
import com.stardust.pio.PFiles
import java.io.File
import java.security.GeneralSecurityException

class XJavaScriptEngine(context: Context) : LoopBasedJavaScriptEngine(context) {
    override fun execute(source: ScriptSource, callback: ExecuteCallback?) {
        if (source is JavaScriptFileSource) {
            try {
                val file = source.file
                // True means the file was handled here, so the superclass must not run it again.
                if (execute(file)) {
                    return
                }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                // An error while reading or running the file ends the call without falling back to
                // the superclass.
                return
            }
        }
        super.execute(source, callback)
    }

    private fun execute(file: File): Boolean {
        val data = PFiles.readBytes(file.getPath())
        if (!EncryptedScriptFileHeader.isValidFile(data)) {
            return false
        }
        try {
            // the encrypted payload starts after the file header
            val script = ScriptEncryption.decrypt(data, EncryptedScriptFileHeader.HEADER_SIZE)
            // The decrypted bytes become the script text under the file's name, using Kotlin's
            // default UTF-8 decoding.
            super.execute(StringScriptSource(file.name, String(script)))
        } catch (e: GeneralSecurityException) {
            e.printStackTrace()
        }
        // This also returns true after a decryption failure, so such a file is never run as plain
        // text.
        return true
    }
}
