/*
 * Shows a time bar by sliding an image left across its own width inside a container that can be
 * shown or hidden. start stores the notifier, shows the container, resets any running animation
 * through stop, then animates linearly toward minus the image width. When that animation ends
 * without being cancelled, onAnimationEnd calls the notifier. update places the bar directly from
 * a percentage, and hide cancels and resets it.
 */
package ru.evvalin.components.progress;

import android.animation.Animator;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageApplication;

/**
 * Controller for progressbar.
 */
public class ProgressBarController implements Animator.AnimatorListener {

    private ImageView progress;
    private FrameLayout layout;
    private ViewPropertyAnimator animator;
    private ProgressBarNotifier notifier;

    public ProgressBarController(Activity activity) {
        this.progress = (ImageView) activity.findViewById(R.id.progress);
        this.layout = (FrameLayout) activity.findViewById(R.id.progressbar);
    }

    /**
     * Show progress bar and start animation.
     *
     *
     * @param duration of moving progress bar's position, in seconds
     * @param notifier call on expire time
     */
    public void start(long duration, final ProgressBarNotifier notifier) {
        this.notifier = notifier;
        layout.setVisibility(View.VISIBLE);
        // Ends any previous animation and resets the position, so each run starts from zero
        // offset.
        stop();
        // Duration is in seconds, so 5 becomes 5000 ms.
        animator = progress.animate().setInterpolator(new LinearInterpolator()).translationX(-progress.getWidth()).setDuration(duration * 1000).setListener(this);
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            // Detaching the listener before cancelling keeps a cancelled run from reaching
            // onAnimationEnd and calling the notifier.
            animator.setListener(null);
            animator.cancel();
        }
        progress.setTranslationX(0);
    }

    public void update(float percent) {
        // Percent runs from 0 to 100; at 25 with a width of 400 the offset is 100, so translation
        // becomes -100.
        int offset = (int) (percent * progress.getWidth() / 100f);
        progress.setTranslationX(-offset);
    }

    public void hide() {
        layout.setVisibility(View.GONE);
        stop();
    }

    public void show() {
        layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation, boolean isReverse) {
        // Delegates to the single-argument form.
        onAnimationEnd(animation);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animation.getListeners().clear();
        Log.d(ArchmageApplication.APPLICATION_TAG, this.getClass().getSimpleName() + " > progress expired.");
        if (notifier != null) {
            Log.d(ArchmageApplication.APPLICATION_TAG, this.getClass().getSimpleName() + " > notifier " + notifier.getClass().getSimpleName());
            notifier.progressEnd();
        }
    }
}
