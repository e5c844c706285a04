/*
 * Turns a text into its MD5 digest written as hex, for game passwords. Null is returned for null
 * input and for a failure of the digest.
 */
package ru.evvalin.archmage.android.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.evvalin.archmage.android.app.ArchmageApplication;

/**
 * Hashes of game passwords.
 */
public class Chiper {

    /**
     * @return lowercase hex MD5 of the UTF-8 text, null for null
     */
    public static String MD5(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, so -1 prints as "ff";
                // %02x pads, e.g. 10 becomes "0a", giving 32 characters for the 16 bytes.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
            return null;
        }
    }
}
