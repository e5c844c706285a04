/*
 * Picasso callback that, once an image has loaded into the given ImageView, swaps its drawable for
 * a circular copy of the same bitmap, and on failure can show a fallback drawable resource
 * instead.
 */
package ru.evvalin.archmage.android.util.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

public class CircleImageCallback implements Callback {

    private ImageView image;
    private int onFailureResource;

    public CircleImageCallback(ImageView image) {
        this.image = image;
    }

    public CircleImageCallback(ImageView image, int onFailureResource) {
        this(image);
        this.onFailureResource = onFailureResource;
    }

    @Override
    public void onSuccess() {
        // Assumes Picasso left a BitmapDrawable in the view; any other drawable type makes this
        // cast throw.
        Bitmap imageBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(image.getResources(), imageBitmap);
        imageDrawable.setCornerRadius(Math.max(imageBitmap.getWidth(), imageBitmap.getHeight()) / 2.0f);
        // Set after the radius, which would clear circular mode; a circle takes half the smaller
        // side, e.g. a 200x100 bitmap gives a radius of 50.
        imageDrawable.setCircular(true);
        image.setImageDrawable(imageDrawable);
    }

    @Override
    public void onError() {
        // Zero, the default when the one-argument constructor is used, means no fallback, so the
        // view keeps whatever it already showed.
        if (onFailureResource > 0) {
            image.setImageResource(onFailureResource);
        }
    }
}
