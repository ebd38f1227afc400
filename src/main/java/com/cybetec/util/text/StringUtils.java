/*
 * Text helpers: an MD5 hex digest of the UTF-8 bytes, and removal of characters outside seven-bit
 * ASCII.
 */
package com.cybetec.util.text;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils
{
    public static String md5(String text)
    {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger with sign 1 reads the digest as positive, and %032x pads leading zeros,
            // so the result is always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String removeAllNonASCIICharacters(String text)
    {
        return text == null ? null : text.replaceAll("[^\\x00-\\x7F]", "");
    }
}
