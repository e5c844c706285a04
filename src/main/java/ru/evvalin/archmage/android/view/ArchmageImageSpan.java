package ru.evvalin.archmage.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

/**
 * Inline image in chat text: a smile bitmap drawn in place of its tag.
 */
public class ArchmageImageSpan extends ImageSpan {

    public ArchmageImageSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }
}
