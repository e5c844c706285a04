/*
 * Plays a looping frame animation by redrawing itself: each onDraw loads the next numbered JPEG
 * frame from assets, stretches it over the view, overlays a second asset image at full size, then
 * pauses and invalidates.
 */
package ru.evvalin.archmage.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.view.paint.PaintHelper;

public class AnimationBackgroundLandscape extends View {

    private String type;
    /**
     * Frame counter, kept between 1 and 20 by onDraw.
     */
    private int pointer = 1;

    public AnimationBackgroundLandscape(Context context) {
        super(context);
        init(null);
    }

    public AnimationBackgroundLandscape(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AnimationBackgroundLandscape(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // Adding 1000 gives four-digit names: pointer 1 loads anim/ww1001.jpg and pointer 20 loads
        // anim/ww1020.jpg, after which the counter wraps back to 1.
        Bitmap anim = PaintHelper.getBitmap("anim/ww" + (pointer + 1000) + ".jpg", getResources().getAssets(), false);
        pointer++;
        if (pointer > 20) pointer = 1;
        canvas.drawBitmap(anim,
                new Rect(0, 0, anim.getWidth(), anim.getHeight()),
                new Rect(0, 0, getWidth(), getHeight()), null);
        Bitmap amulet = PaintHelper.getBitmap("images/archmage.gif", getResources().getAssets(), true);
        Rect amuletRect = new Rect(0, 0, amulet.getWidth(), amulet.getHeight());

        canvas.drawBitmap(amulet,
                new Rect(0, 0, amulet.getWidth(), amulet.getHeight()),
                new Rect(0, 0, getWidth(), getHeight()), null);
        // Only the frame bitmap is recycled after drawing; the overlay, fetched with the true
        // flag, is left untouched.
        anim.recycle();
        try {
            // The 100 ms pause before invalidate spaces the frames apart, and invalidate requests
            // the next onDraw, which keeps the loop going; if the sleep is interrupted, invalidate
            // is skipped, the error is only logged and the animation stops.
            Thread.sleep(100);
            invalidate();
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
