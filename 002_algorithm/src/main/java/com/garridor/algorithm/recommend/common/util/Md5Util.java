package com.garridor.algorithm.recommend.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests of text.
 */
public final class Md5Util {
    private Md5Util() {
    }

    /** The lower-case hex digest of the UTF-8 text, with the named algorithm ("md5"). */
    public static String md5(String text, String algorithm) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
