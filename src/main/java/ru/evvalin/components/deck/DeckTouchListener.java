/*
 * Lets the player drag one card container: dragging up plays the card, dragging down discards it,
 * and a short drag or a disallowed direction animates it back. Positions come from raw screen
 * coordinates taken at touch down, added to the container's translation at that moment. The lock
 * flag blocks touches from release until the return animation ends; after playCard it is never
 * cleared, because only moveBack registers this object as an animation listener.
 */
package ru.evvalin.components.deck;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;

import ru.evvalin.archmage.android.activity.game.CardImageView;
import ru.evvalin.archmage.android.app.ArchmageApplication;

public class DeckTouchListener implements View.OnTouchListener, Animator.AnimatorListener {
	private float x, y, baseTranslatonX, baseTranslatonY, translationZ;
	private boolean lock = false;
	private DeckController controller;
	private View view;

	public DeckTouchListener(DeckController controller) {
		this.controller = controller;
	}

	@Override
	public boolean onTouch(View linerLayoutVIew, MotionEvent event) {
		// Multi-touch events and touches while locked are consumed with no effect.
		if (event.getPointerCount() > 1 || lock)
			return true;

		float xM = x - event.getRawX();
		float yM = y - event.getRawY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// If no ACTION_DOWN has set the origin yet, the first move takes it.
				if(y == 0){
					x = event.getRawX();
					y = event.getRawY();
				}
				// The discard sign shows once the container is below its start by more than a
				// third of its height.
				controller.setDiscardSign(linerLayoutVIew, (int) Math.abs(linerLayoutVIew.getTranslationY()) > (linerLayoutVIew.getHeight() / 3) && linerLayoutVIew.getTranslationY() > 0);
				linerLayoutVIew.setTranslationY(baseTranslatonY-yM);
				linerLayoutVIew.setTranslationX(baseTranslatonX-xM);
				break;
			case MotionEvent.ACTION_UP:
				lock = true;
				CardImageView cardImageView = (CardImageView) ((LinearLayout) linerLayoutVIew).getChildAt(0);
				// A third of the height is the threshold: with a 300 px height, 99 px moves back
				// while 100 px counts. Going up needs isCanMove and going down needs isCanDiscard.
				if ((int)Math.abs(linerLayoutVIew.getTranslationY()) < (linerLayoutVIew.getHeight() / 3))
					moveBack(linerLayoutVIew);
				else if (linerLayoutVIew.getTranslationY()<0 && !cardImageView.isCanMove()) {
					moveBack(linerLayoutVIew);
				} else if (linerLayoutVIew.getTranslationY()>0 && !cardImageView.isCanDiscard()) {
					moveBack(linerLayoutVIew);
				} else {
					controller.playCard(linerLayoutVIew, linerLayoutVIew.getTranslationY() < 0 );
				}
				break;
			case MotionEvent.ACTION_DOWN:
				translationZ = ViewCompat.getTranslationZ(linerLayoutVIew);
				controller.bringAllBack(linerLayoutVIew, true);
				// Before API 21 there is no elevation, so the drawing order is changed with
				// bringToFront and a relayout.
				if(Build.VERSION.SDK_INT<21){
					View linearLayout = (View) linerLayoutVIew.getParent();
					linerLayoutVIew.bringToFront();
					linearLayout.requestLayout();
				}
				// While dragged, the container sits above all its siblings; its earlier Z is
				// restored when a return animation ends.
				ViewCompat.setTranslationZ(linerLayoutVIew, Integer.MAX_VALUE);
				x = event.getRawX();
				y = event.getRawY();
				baseTranslatonX = linerLayoutVIew.getTranslationX();
				baseTranslatonY = linerLayoutVIew.getTranslationY();
				break;
		}
		return true;
	}

	private void moveBack(View linerLayoutVIew) {
		Log.d(ArchmageApplication.APPLICATION_TAG, "move card back");
		view = linerLayoutVIew;
		controller.setDiscardSign(linerLayoutVIew, false);
		ObjectAnimator animator = ViewPropertyObjectAnimator.animate(linerLayoutVIew)
						.withLayer()
						.setDuration(250)
						.translationX(baseTranslatonX)
						.translationY(baseTranslatonY)
						.addListener(this)
						.setInterpolator(new AccelerateDecelerateInterpolator())
						.get();
		animator.start();
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	/**
	 * view was set in moveBack; this restores the Z saved at touch down and unlocks touches.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		ViewCompat.setTranslationZ(view, translationZ);
		view = null;
		lock = false;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}


	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
