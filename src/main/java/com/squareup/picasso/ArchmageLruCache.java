package com.squareup.picasso;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Picasso memory cache that can drop every image of one user. It lives in Picasso's package
 * because the map of LruCache is package-private.
 */
public class ArchmageLruCache extends LruCache {

    public ArchmageLruCache(Context context) {
        super(context);
    }

    /**
     * Drops every cached bitmap whose key contains the tag (a user id). Picasso keys are the uri,
     * a separator and the options, so each uri is cleared with all its variants.
     */
    public void clearByUser(String tag) {
        List<String> uris = new ArrayList<>();
        synchronized (this) {
            for (String key : map.keySet()) {
                if (key.contains(tag)) {
                    uris.add(key.substring(0, key.indexOf(Utils.KEY_SEPARATOR)));
                }
            }
        }
        for (String uri : uris) {
            clearKeyUri(uri);
        }
    }
}
