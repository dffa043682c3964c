/*
 * Stand-in for the Auto.js engine library's EncryptedScriptFileHeader, which no registry serves.
 * This stand-in's own mark: an encrypted file starts with an 8-byte header whose first four bytes
 * are MAGIC.
 */
package com.stardust.autojs.script;

public class EncryptedScriptFileHeader {
    public static final int HEADER_SIZE = 8;
    private static final byte[] MAGIC = {(byte) 0xC3, 0x5A, 0x17, (byte) 0xE9};

    public static boolean isValidFile(byte[] data) {
        if (data.length < HEADER_SIZE) return false;
        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i]) return false;
        }
        return true;
    }
}
