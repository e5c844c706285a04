/*
 * Image view whose colors can be switched between the original and a fully desaturated rendering.
 */
package ru.evvalin.android.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class AvatarImageView extends AppCompatImageView {

	public AvatarImageView(Context context) {
		super(context);
	}

	public AvatarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    /**
     * Passing true clears the color filter and shows the original colors; false applies a
     * zero-saturation matrix, drawing the image in gray. Both branches redraw and request layout.
     */
    public void grayscale(boolean value) {
    	if (value) {
    		this.setColorFilter(null);
    	} else {
    		ColorMatrix matrix = new ColorMatrix();
        	matrix.setSaturation(0);
        	this.setColorFilter(new ColorMatrixColorFilter(matrix));
    	}
    	
        invalidate();
        requestLayout();
    }


}
