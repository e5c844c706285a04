package ru.evvalin.android.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that always draws its image desaturated (gray), e.g. for an achievement not reached
 * yet.
 */
public class GrayscaleImageView extends AppCompatImageView {

	public GrayscaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		setColorFilter(new ColorMatrixColorFilter(matrix));
	}
}
