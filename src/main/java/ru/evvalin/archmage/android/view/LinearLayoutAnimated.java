/*
 * LinearLayout subclass that adds no behaviour: its three constructors delegate to the matching
 * LinearLayout constructors, and onAnimationEnd only calls the parent implementation.
 */
package ru.evvalin.archmage.android.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutAnimated extends LinearLayout {

    public LinearLayoutAnimated(Context context) {
        super(context);
    }

    public LinearLayoutAnimated(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutAnimated(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
    }
}
