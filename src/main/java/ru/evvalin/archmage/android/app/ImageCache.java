/*
 * Static bitmap cache with two separate pools, regular and permanent. Each pool holds at most
 * CACHE_SIZE entries and evicts first-in first-out, recycling the evicted bitmap. Lookups check
 * the regular pool, then the permanent one, and drop bitmaps found recycled. The asset-name lookup
 * decodes from the AssetManager on a miss and stores the result in the regular pool. release
 * recycles everything and empties both pools. The add methods and contains lock on the class.
 */
package ru.evvalin.archmage.android.app;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Кэш изображений
 */
public class ImageCache {
    /**
     * A per-pool cap, so up to 20 bitmaps can be held in total.
     */
    private static final int CACHE_SIZE = 10;
    private static HashMap images = new HashMap();
    private static HashMap permanentImages = new HashMap();

    /**
     * Insertion order for eviction: index 0 is the oldest id.
     */
    private static ArrayList ids = new ArrayList();
    private static ArrayList permanentIds = new ArrayList();

    public synchronized static void addPermanentImage(Object id, Bitmap img) {
        // A duplicate id is ignored; the bitmap already stored is kept, and the new one is neither
        // stored nor recycled.
        if (!permanentImages.containsKey(id)) {
            // When the 11th distinct id arrives, the first-added id is dropped and its bitmap
            // recycled, so any holder of that bitmap must stop drawing it.
            if (permanentIds.size() >= CACHE_SIZE) {
                Object oldId = permanentIds.remove(0);
                Bitmap evicted = (Bitmap) permanentImages.remove(oldId);
                evicted.recycle();
            }
            permanentImages.put(id, img);
            permanentIds.add(id);
        }
    }

    public static synchronized void addImage(Object id, Bitmap img) {
        if (!images.containsKey(id)) {
            if (ids.size() >= CACHE_SIZE) {
                Object oldId = ids.remove(0);
                Bitmap evicted = (Bitmap) images.remove(oldId);
                evicted.recycle();
            }
            images.put(id, img);
            ids.add(id);
        }
        if (ArchmageApplication.isDebug()) {
            Log.d(ArchmageApplication.APPLICATION_TAG, ImageCache.class.getSimpleName() + " images:" + images.size() + " ids:" + ids.size());
        }
    }

    public synchronized static boolean contains(Object card) {
        return images.containsKey(card) || permanentImages.containsKey(card);
    }

    public static Bitmap getImage(Object id) {
        Bitmap ret;
        ret = (Bitmap) images.get(id);
        if (ret == null) {
            ret = (Bitmap) permanentImages.get(id);
        }
        // A bitmap recycled elsewhere is removed from both pools and both order lists, and null is
        // returned so the caller reloads it.
        if (ret != null && ret.isRecycled()) {
            ret = null;
            permanentImages.remove(id);
            images.remove(id);
            ids.remove(id);
            permanentIds.remove(id);
        }
        return ret;
    }


    public static Bitmap getPermanentImage(Object id) {
        // Unlike getImage, this does not check whether the bitmap was recycled.
        return (Bitmap) permanentImages.get(id);
    }

    public static void release() {
        Collection values = images.keySet();
        for (Object id : values) {
            Bitmap bitmap = (Bitmap) images.get(id);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        values = permanentImages.keySet();
        for (Object id : values) {
            Bitmap bitmap = (Bitmap) permanentImages.get(id);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        permanentImages.clear();
        images.clear();
        permanentIds.clear();
        ids.clear();
    }

    public static Bitmap removePermanentImage(int id) {
        // Boxing matters here: permanentIds.remove receives an Integer and removes by value, not
        // by index. The removed bitmap is not recycled and is returned to the caller.
        Bitmap img = (Bitmap) permanentImages.remove(new Integer(id));
        permanentIds.remove(new Integer(id));
        return img;
    }

    public static Bitmap getImage(String name, AssetManager assets) {

        // A cache hit is returned without the recycled check that the Object overload performs.
        if (images.containsKey(name)) {
            return (Bitmap) images.get(name);
        }
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = assets.open(name);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            // A missing asset is logged at debug level and null is returned.
            Log.d(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
        // A missing or undecodable asset is not cached, so a later call tries it again.
        if (bitmap != null) {
            addImage(name, bitmap);
        }
        return bitmap;
    }

}
