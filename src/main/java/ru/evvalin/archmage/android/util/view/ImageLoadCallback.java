package ru.evvalin.archmage.android.util.view;

import android.graphics.Bitmap;

/**
 * Receives the bitmap that {@link ImageHolderTarget} loaded.
 */
public interface ImageLoadCallback {

    void imageLoaded(Bitmap bitmap);
}
