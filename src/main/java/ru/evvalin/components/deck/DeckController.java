/*
 * Lays out and animates card views inside one ViewGroup: the player's hand in a row, enemy cards
 * flying in from the right, and the player's played or discarded cards. Each card view is wrapped
 * in a LinearLayout container tagged "l" plus the card's tag, and that container is what gets
 * moved, dragged and found with findViewWithTag. The constructor waits for the first layout pass
 * and then tells the DeckListener. setCardSize and then calcCenterPoints must run before enemyMove
 * or playCard, since both read cardSize and the center points. DeckTouchListener drives dragging
 * and calls back into playCard, setDiscardSign and bringAllBack.
 */
package ru.evvalin.components.deck;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;

import java.util.ArrayList;
import java.util.List;

import ru.evvalin.archmage.android.activity.game.CardImageView;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.ArchmageUtil;
import ru.evvalin.archmage.android.util.SoundUtil;
import ru.evvalin.archmage.android.view.LinearLayoutAnimated;
import ru.evvalin.archmage.model.PlayerCardAction;

public class DeckController implements ViewTreeObserver.OnGlobalLayoutListener {

	private final ViewGroup linearLayout;
	DeckListener deckListener;

	Point centerPlayer, centerEnemy;
	private Point cardSize;
	/**
	 * child holds hand card views, not their containers; enemyView and playerViews hold played
	 * cards, trimmed to the newest two and three.
	 */
	private List<View> child, enemyView, playerViews;
	/**
	 * Grows by one each time a card is raised, so the most recently raised card gets the highest Z
	 * through bringAllBack.
	 */
	int zIndex = 100;


	/**
	 * Registers for global layout so the listener is told about readiness only after linearLayout
	 * has been measured and has a width.
	 */
	public DeckController(final ViewGroup linearLayout, DeckListener deckListener) {
		this.linearLayout = linearLayout;
		this.deckListener = deckListener;
		this.linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		child = new ArrayList<>(12);
		enemyView = new ArrayList<>(5);
		playerViews = new ArrayList<>(5);
	}

	@Override
	public void onGlobalLayout() {
		// Removing the listener first makes this run once; otherwise every later layout pass would
		// report initialization again.
		linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		notifyDeskInitCompeted();
	}

	public void calcCenterPoints() {
		// Both points are translations: centered horizontally and lifted 1.1 card heights above
		// the layout. Width 1000 with 120x180 cards gives (440, -198).
		centerPlayer = new Point(linearLayout.getWidth()/2-cardSize.x/2, (int) (-cardSize.y*1.1));
		centerEnemy = new Point(centerPlayer.x, centerPlayer.y);
		// The enemy point sits a sixth of a card width to the right and 10 dp higher: with 120 px
		// cards at 480 dpi that is (460, -228).
		centerEnemy.offset(cardSize.x / 6, (int) -convertDpToPixel(10));
	}

	private void notifyDeskInitCompeted() {
		deckListener.deckInitializationComplete();
	}

	public void setCardSize(Point cardSize) {
		this.cardSize = cardSize;
	}

	public static float convertDpToPixel(float dp){
		// Scales by densityDpi/160 and rounds, so 4 dp at 480 dpi gives 12 px.
		return Math.round(dp*( Resources.getSystem().getDisplayMetrics().densityDpi/ 160.0f));
	}



	public void enemyMove(final ImageView card) {
		LinearLayoutAnimated linerLayoutD = new LinearLayoutAnimated(card.getContext());
		ViewCompat.setTranslationZ(linerLayoutD, 1.0f);
		linerLayoutD.setLayoutParams(new LinearLayout.LayoutParams(cardSize.x, cardSize.y));
		linerLayoutD.setTag("l" + card.getTag());
		linerLayoutD.addView(card);
		card.setLayoutParams(new LinearLayout.LayoutParams(cardSize.x, cardSize.y));
		int padding = (int) convertDpToPixel(4);
		card.setPadding(padding, 0, padding, padding);
		linearLayout.addView(linerLayoutD);
		enemyView.add(card);
		// The card starts just past the right edge and one card height above the parent's top,
		// measured from this layout's position.
		linerLayoutD.setX(linearLayout.getWidth());
		linerLayoutD.setY(-(((View) linearLayout.getParent()).getHeight() - linearLayout.getHeight()) - cardSize.y);
		ObjectAnimator animator = ViewPropertyObjectAnimator.animate(linerLayoutD)
						.withLayer()
						.setDuration(400)
						.translationY(centerEnemy.y)
						.translationX(centerEnemy.x)
						.addListener(new BaseAnimatorListener(this, card))
						.setInterpolator(new AccelerateDecelerateInterpolator())
						.get();
		bringAllBack(linerLayoutD, true);
		// Keeps only the two newest enemy cards: adding a third removes the oldest container and
		// recycles its bitmap.
		if (enemyView.size() > 2) {
			View rem = enemyView.remove(0);
			linearLayout.removeView((View) rem.getParent());
			recycleDrawble((CardImageView) rem);
		}

		// zIndex grows after bringAllBack, so the next raised card outranks this one.
		zIndex++;
		animator.start();
		SoundUtil
				.getInstance((Activity) linearLayout.getContext())
				.play(ArchmageUtil.getRIndex("deal", "raw", linearLayout.getContext()));
	}

	private void recycleDrawble(CardImageView rem) {
		Drawable old = rem.getDrawable();
		if (old instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) old).getBitmap();
			// The drawable is cleared before recycling so the view never draws a recycled bitmap;
			// drawables other than BitmapDrawable are left alone.
			rem.setImageDrawable(null);
			bitmap.recycle();
		}
	}

	public void playCard(View linerLayoutD, boolean choosen) {
		Log.d(ArchmageApplication.APPLICATION_TAG, "Build player card animation");
		// Touch listeners come off all hand cards, so no second card can be dragged while this one
		// animates.
		deAttachTouchListeners();
		zIndex++;
		bringAllBack(linerLayoutD, true);
		// A chosen card flies to centerPlayer; a discarded one keeps its x and sinks one card
		// height below where it is. The card model is marked APPLY or DISCARD to match.
		int sx = choosen ? centerPlayer.x : (int) linerLayoutD.getX();
		int sy = choosen ? centerPlayer.y : (int) linerLayoutD.getY() + cardSize.y;

		((CardImageView) ((LinearLayout)linerLayoutD).getChildAt(0)).getPlayerCard().setAction(choosen ? PlayerCardAction.APPLY : PlayerCardAction.DISCARD);
		ObjectAnimator animator = ViewPropertyObjectAnimator.animate(linerLayoutD)
						.withLayer()
						.setDuration(400)
						.translationY(sy)
						.translationX(sx)
						.setInterpolator(new AccelerateDecelerateInterpolator())
						.get();
		animator.addListener(new DiscardAnimationListener(linerLayoutD, this));
		animator.start();

		SoundUtil
				.getInstance(ArchmageUtil.getActivity(linerLayoutD))
				.play(ArchmageUtil.getRIndex("deal", "raw", linerLayoutD.getContext()));
	}

	public void setDiscardSign(final View linearLayotDiscard, boolean visible) {
			deckListener.setDiscardSign(linearLayotDiscard, visible);
	}

	public void fillUpDeck(final List<View> newViews, List<String> vID) {

		List<Animator> animations = new ArrayList<>();
		List<View>  releaseList = new ArrayList<>();

		// vID lists container tags ("l" plus the card tag); matching hand cards lose touch
		// handling, slide down by their own height and then leave child.
		if (vID != null && !vID.isEmpty()) {
			for (View outer : child) {
				if (vID.contains("l" + outer.getTag())) {
					outer.setOnTouchListener(null);
					animations.add(ViewPropertyObjectAnimator.animate(outer).withLayer().setDuration(400).translationY(outer.getHeight())
							.setInterpolator(new LinearInterpolator()).get());
					releaseList.add(outer);
				}
			}
		}
		child.removeAll(releaseList);
		List<View> reArrangeList = new ArrayList<>(child);
		final int padding = (int) convertDpToPixel(1);
		// The left margin centers six card widths and snaps to 0 below 50 px: width 1000 with 150
		// px cards gives 50; with 160 px cards it gives 20, so 0.
		int start = (linearLayout.getWidth() - cardSize.x * 6) / 2;
		if (start < 50)
			start = 0;
		if (newViews != null && !newViews.isEmpty()) {
			int index = 0;
			for (final View cardImageView : newViews) {
				LinearLayout linerLayoutD = new LinearLayout(cardImageView.getContext());
				ViewCompat.setTranslationZ(linerLayoutD, 1.0f);
				linerLayoutD.setLayoutParams(new LinearLayout.LayoutParams(cardSize.x, cardSize.y));
				linerLayoutD.setTag("l" + cardImageView.getTag());
				linerLayoutD.addView(cardImageView);
				cardImageView.setLayoutParams(new LinearLayout.LayoutParams(cardSize.x, cardSize.y));
				cardImageView.setPadding(padding, 0, 0, 0);
				// New containers start past the right edge, each one card width further out, so
				// they arrive in order.
				linerLayoutD.setX(linearLayout.getWidth() + cardSize.x * index);
				linerLayoutD.setY(0);
				// child.size() is read before the add below, so each new card takes the next free
				// slot after the cards already kept.
				int newPosition = child.size() * cardSize.x + start;
				System.out.println("New Position: " + newPosition);
				animations.add(ViewPropertyObjectAnimator.animate(linerLayoutD)
						.setDuration(500)
						.translationX(newPosition)
						.setInterpolator(new LinearInterpolator())
						.get());
				linearLayout.addView(linerLayoutD);
				child.add(cardImageView);
				index++;
			}
		}

		// Kept cards slide left to close the gaps left by removed ones; their animations join the
		// same set.
		reArrangeOld(reArrangeList, animations);

		Log.d(ArchmageClientApplication.APPLICATION_TAG, "animations count: " + animations.size());

		// With nothing to animate, the end handler is called directly, so the work that follows a
		// deck update still runs.
		if (!animations.isEmpty()) {
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.addListener(new BaseAnimatorListener(DeckController.this, null));
			animatorSet.playTogether(animations);
			animatorSet.start();
		} else {
			new BaseAnimatorListener(DeckController.this, null).onAnimationEnd(null);
		}

	}

	private void reArrangeOld(List<View> list, List<Animator> animations) {
		int index = 0;
		int start = (linearLayout.getWidth() - cardSize.x * 6) / 2;
		if (start < 50)
			start = 0;
		for (View cardImageView : list) {
			// child stores card views, so the container is found by its "l" tag.
			View aux = linearLayout.findViewWithTag("l" + cardImageView.getTag());
			animations.add(ViewPropertyObjectAnimator.animate(aux)
					.setDuration(500)
					.translationX(index * cardSize.x + start)
					.setInterpolator(new LinearInterpolator())
					.get());
			index++;
		}
	}

	public void bringAllBack(View stayFront, boolean outerRel) {
		// outerRel picks the grandparent instead of the parent as the group whose children are
		// lowered.
		ViewGroup group = (ViewGroup) (outerRel ? stayFront.getParent().getParent() : stayFront.getParent());
		for (int i = 0; i < group.getChildCount(); i++) {
			// Lowering runs only while stayFront's Z is 0 or less; containers created with Z 1
			// skip it. When it runs, child i and its direct children get Z of -20 minus i, e.g.
			// -22 for index 2.
			if (ViewCompat.getTranslationZ(stayFront) <= 0) {
				ViewCompat.setTranslationZ(group.getChildAt(i), -20 - i);
				if (group.getChildAt(i) instanceof ViewGroup) {
					ViewGroup aux = (ViewGroup) group.getChildAt(i);
					for (int j = 0; j < aux.getChildCount(); j++) {
						if (aux.getChildAt(j) != null)
							ViewCompat.setTranslationZ(aux.getChildAt(j), -20 - i);
					}
				}
			}
		}
		// stayFront is then put in front and given the current zIndex as its Z.
		group.bringChildToFront(stayFront);
		ViewCompat.setTranslationZ(stayFront, zIndex);
	}

	public Point getCardSize() {
		return cardSize;
	}

	public List<View> getChild() {
		return child;
	}

	public void attachTouchListeners() {
		if (getChild() != null) {
			// Each card's container gets its own DeckTouchListener, since that listener keeps
			// per-drag state.
			for (View outer : getChild()) {
				((View) outer.getParent()).setOnTouchListener(new DeckTouchListener(this));
			}
		}
	}

	public void deAttachTouchListeners() {
		// Index 2 of the stack trace names the method that called this one.
		Log.d(ArchmageApplication.APPLICATION_TAG, this
				.getClass()
				.getSimpleName() + " > " + Thread.currentThread().getStackTrace()[2].getMethodName());
		if (getChild() != null) {
			for (final View outer : getChild()) {
				((View) outer.getParent()).setOnTouchListener(null);
			}
		}
	}

	public void addPlayerView(View playerCard) {
		playerViews.add(playerCard);
		// At most three played views stay. For a card, the oldest one's container is removed and
		// its bitmap recycled.
		if (playerViews.size() > 3) {
			View remove = playerViews.remove(0);
			if (remove instanceof CardImageView) {
				linearLayout.removeView((View) remove.getParent());
				recycleDrawble((CardImageView) remove);
			} else {
				// A non-card view is removed from linearLayout as itself, not through a parent
				// container.
				linearLayout.removeView(remove);
			}
		}
	}
}
