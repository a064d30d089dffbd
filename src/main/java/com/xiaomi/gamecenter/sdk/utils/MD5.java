/*
 * Hashes a byte array with MD5 and gives the digest as fixed-width hex.
 */
package com.xiaomi.gamecenter.sdk.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /** The MD5 of bytes as 32 lower-case hex digits. */
    public static String hex(byte[] bytes) {
        try {
            // BigInteger(1, …) reads the digest as positive, and %032x pads with leading zeros, so
            // a digest whose first byte is zero still gives 32 digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5
            throw new IllegalStateException(e);
        }
    }
}
