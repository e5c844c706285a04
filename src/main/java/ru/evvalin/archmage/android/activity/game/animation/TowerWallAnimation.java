package ru.evvalin.archmage.android.activity.game.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves the top margin of a wall or tower from its current value to the given one, so the
 * building rises or sinks. The last frame leaves the target at the new margin.
 */
public class TowerWallAnimation extends Animation {

    private final View target;
    private final int from;
    private final int to;

    public TowerWallAnimation(View target, int duration, int to) {
        this.target = target;
        this.from = ((ViewGroup.MarginLayoutParams) target.getLayoutParams()).topMargin;
        this.to = to;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        params.topMargin = (int) (from + (to - from) * interpolatedTime);
        target.setLayoutParams(params);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
