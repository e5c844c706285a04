/*
 * Picasso target that forwards each successfully loaded bitmap to an optional ImageLoadCallback;
 * preparation and failure events are ignored, so a failed load reports nothing.
 */
package ru.evvalin.archmage.android.util.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Image loader for picasso
 */
public class ImageHolderTarget implements Target {

    private ImageLoadCallback imageLoadCallback;

    public ImageHolderTarget(ImageLoadCallback callback) {
        this.imageLoadCallback = callback;
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // A null callback is accepted, in which case the loaded bitmap is simply dropped.
        if (imageLoadCallback != null) {
            imageLoadCallback.imageLoaded(bitmap);
        }
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
    }
}
