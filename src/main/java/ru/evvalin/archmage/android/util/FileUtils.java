/*
 * Reads a whole asset into a string in chunks of 4096 bytes.
 */
package ru.evvalin.archmage.android.util;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads asset files.
 */
public class FileUtils {

    /**
     * @return the whole asset as UTF-8 text, line breaks kept
     */
    public static String readFileAsString(String path, AssetManager assets) throws IOException {
        InputStream in = assets.open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // A read may fill only part of the buffer, so only len bytes are copied; -1 marks the
            // end.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails; the IOException still reaches the
            // caller.
            in.close();
        }
    }
}
