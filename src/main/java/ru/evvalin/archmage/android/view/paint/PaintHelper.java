package ru.evvalin.archmage.android.view.paint;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import ru.evvalin.archmage.android.app.ArchmageApplication;

/**
 * Decodes images from the assets.
 */
public class PaintHelper {

    private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /**
     * @param cached keep the bitmap for the next call; an uncached one may be recycled by the caller
     * @return the bitmap, null when the asset can't be read
     */
    public static Bitmap getBitmap(String path, AssetManager assets, boolean cached) {
        Bitmap bitmap = cache.get(path);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        try {
            InputStream in = assets.open(path);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
            return null;
        }
        if (cached) {
            cache.put(path, bitmap);
        }
        return bitmap;
    }
}
