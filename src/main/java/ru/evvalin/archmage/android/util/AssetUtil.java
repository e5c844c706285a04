/*
 * Reads from the application's assets folder. One method lists the paths of files in an asset
 * directory that have a given extension. The other reads a whole asset as UTF-8 text into one
 * string.
 */
package ru.evvalin.archmage.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ru.evvalin.archmage.android.app.ArchmageApplication;

public class AssetUtil {

    public static List<String> listOfFilesWithExt(Resources res, String pathToDir, String ext){
        List<String> files = new ArrayList<String>();
        String[] list;
        try {
            // An IOException from listing is logged, and the empty or partial list is returned
            // instead of an error.
            list = res.getAssets().list(pathToDir);
            String dotExt = "." + ext;
            for(int i = 0; i < list.length; i++) {
                String fileName = list[i];
                // A null extension matches every file; the null check comes first, so ".null" is
                // never used as a filter.
                if (ext == null || fileName.endsWith(dotExt)) {
                    // Example: directory "cards" with "fire.png" and ext "png" gives
                    // "cards/fire.png" where the separator is "/".
                    files.add(pathToDir + File.separator + fileName);
                }
            }
        } catch (IOException e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }

        return files;
    }

    public static String readFileFromAsset (String sFileName, Context context) throws Exception {
        AssetManager assManager = context.getResources().getAssets();
        StringBuilder buf=new StringBuilder();
        InputStream json = assManager.open(sFileName);
        BufferedReader in=
                new BufferedReader(new InputStreamReader(json, "UTF-8"));
        String str;

        // readLine drops line endings, so the lines are joined with no separators; this keeps JSON
        // valid but merges plain-text lines.
        while ((str=in.readLine()) != null) {
            buf.append(str);
        }

        in.close();

        return buf.toString();
    }

}
