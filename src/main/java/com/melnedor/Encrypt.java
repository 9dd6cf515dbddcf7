/*
 * Builds MD5 and HMAC-SHA1 digests as lowercase hex through a shared hex helper, and builds random
 * alphanumeric strings from a shared SecureRandom.
 */
package com.melnedor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {

    /**
     * 62 characters: the upper-case letters, the lower-case letters and the digits.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Lowercase hex MD5 of the UTF-8 bytes; a null input counts as "". */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex(md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider is turned into an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex HMAC-SHA1 of text under key (both UTF-8). */
    public static String hmacSHA1(String text, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask makes the byte unsigned: -1 gives "ff" and 10 gives "0a", always two
            // digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Random letters and digits, length characters long. */
    public static String randomString(int length) {
        // A length of 0 gives "", and a negative length throws from the StringBuilder.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
