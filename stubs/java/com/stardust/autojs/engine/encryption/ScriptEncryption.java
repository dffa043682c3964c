/*
 * Stand-in for the Auto.js engine library's ScriptEncryption, which no registry serves. It holds no
 * key and decrypts nothing, so an encrypted script never runs.
 */
package com.stardust.autojs.engine.encryption;

import java.security.GeneralSecurityException;

public class ScriptEncryption {
    public static byte[] decrypt(byte[] data, int start) throws GeneralSecurityException {
        throw new GeneralSecurityException("no script key in this build");
    }
}
