/*
 * Icon progress bar that paints its filled part as a rounded gradient and sizes it by
 * progress/max, leaving room for the icon and padding; initLayout supplies the layout holding that
 * icon.
 */
package ru.evvalin.archmage.android.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.akexorcist.roundcornerprogressbar.IconRoundCornerProgressBar;

import ru.evvalin.R;

public class IconProgressBar extends IconRoundCornerProgressBar {
    public IconProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawProgress(LinearLayout linearLayout, float max, float progress, float maxWidth,
                                int radius, int padding, int viewHeight, boolean isAnimating) {
        GradientDrawable gdForeground = createGradientDrawable(viewHeight);

        // Radii come in pairs for the top-left, top-right, bottom-right and bottom-left corners,
        // so the filled part is rounded all round only while animating short of max. padding / 2
        // is integer division: padding 5 gives 2.
        if (isAnimating && progress != max) {
            gdForeground.setCornerRadii(new float[]{radius - padding / 2, radius - padding / 2, radius - padding / 2, radius - padding / 2, radius - padding / 2, radius - padding / 2, radius - padding / 2, radius - padding / 2});
        } else {
            gdForeground.setCornerRadii(new float[]{0, 0, radius - padding / 2, radius - padding / 2, radius - padding / 2, radius - padding / 2, 0, 0});
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            linearLayout.setBackground(gdForeground);
        } else {
            linearLayout.setBackgroundDrawable(gdForeground);
        }
        ImageView icon = (ImageView) findViewById(R.id.iv_progress_icon);
        final int sizeIcon = icon != null ? icon.getLayoutParams().width : 0;

        // With maxWidth 500, a 40 px icon, padding 10, max 100 and progress 25, the width is 440 /
        // 4 = 110. With progress 0, max / 0 is Infinity, which gives 0.
        int progressWidth = (int) ((maxWidth - (sizeIcon + 2 * padding)) / (max / progress));

        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
        params.width = progressWidth;
        linearLayout.setLayoutParams(params);

    }

    @Override
    public int initLayout() {
        return R.layout.progressbar;
    }

}
