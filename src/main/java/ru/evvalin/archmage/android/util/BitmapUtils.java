/*
 * Scales bitmaps in memory and decodes resources at a reduced size.
 * decodeSampledBitmapFromResource makes two decode passes: the first reads only the image bounds,
 * then calculateInSampleSize picks a power-of-two factor for the real decode. scaleBitmap draws
 * through one shared Paint with bitmap filtering switched on.
 */
package ru.evvalin.archmage.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitmapUtils {

    static final Paint paint;
    static {
        paint = new Paint();
        paint.setFilterBitmap(true);
    }

    /**
     * Stretches width and height by separate factors, so the aspect ratio is not kept: a 200 by
     * 100 image into 100 by 100 gets 0.5 across and 1 down. The RGB_565 target has no alpha
     * channel.
     */
    public static Bitmap scaleBitmap(Bitmap image, int targetWidth, int targetHeight) {
        float sourceWidth = image.getWidth();
        float sourceHeight = image.getHeight();
        Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(target);

        Matrix matrix = new Matrix();
        float scaleY = targetHeight / sourceHeight;

        // preScale is applied to points before the earlier postTranslate, so the offset works in
        // target pixels.
        matrix.postTranslate(0, (targetHeight - scaleY * sourceHeight) / 2);
        matrix.preScale(targetWidth / sourceWidth, scaleY);
        canvas.drawBitmap(image, matrix, paint);
        return target;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded.
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // The factor keeps doubling while both halved sides, divided by it, still exceed the
            // request. Example: a 2000 by 1000 image with a 400 by 300 request gives 2, because
            // 1000 by 500 passes the first test and 500 by 250 fails it.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

}
