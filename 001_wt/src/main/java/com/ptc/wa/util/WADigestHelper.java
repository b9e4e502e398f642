package com.ptc.wa.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of values that must not be shown as they are.
 */
public final class WADigestHelper {

    private WADigestHelper() {
    }

    /** The SHA-256 digest of the value's UTF-8 bytes, in hexadecimal. */
    public static String digest(String value) {
        try {
            // A null value throws NullPointerException here; SHA-256 is run on the UTF-8 bytes,
            // not the platform charset.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            // The 32 bytes of SHA-256 become 64 hexadecimal characters.
            StringBuilder hex = new StringBuilder(hash.length * 2);
            // b & 0xff keeps negative bytes at two characters; byte -1 gives "ff", not "ffffffff".
            for (byte b : hash)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
