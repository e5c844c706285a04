/*
 * Keeps the battle screen's views in step with the shared NetworkGame: it fills the hand grid with
 * card views, sizes the background and hand strip from the screen width, and redraws walls,
 * towers, player panels and resource counts. initScreen sets things up in a fixed order, and
 * several measured values are cached the first time they are read: card size, deck height and wall
 * image height. The first state pass runs with text animations locked, so starting values appear
 * quietly. Later passes compare new values with the text already on screen and play floating
 * numbers, particles and sounds for each change. Enemy moves, discards and the player's chosen
 * card are animated with card views placed in the root layout.
 */
package ru.evvalin.archmage.android.activity.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

import com.plattysoft.leonids.ParticleSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.game.animation.TowerWallAnimation;
import ru.evvalin.archmage.android.activity.game.listener.GameActionListener;
import ru.evvalin.archmage.android.activity.game.listener.PlayerCardAnimationListener;
import ru.evvalin.archmage.android.activity.game.listener.PlayerCardTouchListener;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.ArchmageUtil;
import ru.evvalin.archmage.android.util.BitmapUtils;
import ru.evvalin.archmage.android.util.CardPaintHelper;
import ru.evvalin.archmage.android.util.PlayerPanelUtils;
import ru.evvalin.archmage.android.util.SoundUtil;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.android.util.view.ViewGroupUtils;
import ru.evvalin.archmage.android.view.ProgressBarContoller;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.game.GameResourceType;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.helper.CardsCollection;
import ru.evvalin.archmage.model.helper.GameUtil;

public class GameStateUIHolder {
    private GameActionListener actionListener;

    private NetworkGame game;

    /**
     * Scratch bitmap at the card's native size, read from the "card.width" and "card.height"
     * properties. Each hand card is painted into it and then scaled. clear() recycles it and sets
     * it to null, and after that updatePlayerCards finishes the activity.
     */
    private Bitmap tempBitmap;

    /**
     * Full height of the wall image. It stays 0 until updateWall first reads a measured height,
     * and from then on it is reused for every wall and as the rise distance and offset of floating
     * numbers.
     */
    private int wallImageHeight = 0;

    /**
     * Pool of floating diff labels added to the root layout; a label is reused once its animation
     * has set it to GONE.
     */
    private List<AppCompatTextView> animationText = new ArrayList<>();

    /**
     * Height of the hand strip, which is the card height plus 5%, set by changeBackGround. Towers
     * and walls are moved up by it, and hand cards are centred vertically in it.
     */
    private float deckHeight;

    private PlayerCardAnimationListener playerCardAnimationListener;

    private final GridLayout grid;

    private ProgressBarContoller progressBarContoller;

    private CardImageView enemyViewCard;

    private CardImageView playerViewCard;

    /**
     * True until updateGameStateInital finishes, so the first pass writes starting texts with no
     * sound, floating numbers or particles.
     */
    private boolean lockTextAnim = true;

    private BattleActivity context;

    /**
     * Cached by determineCardSize on first use and never recomputed.
     */
    private Point cardSize;

    GameStateUIHolder(BattleActivity context, GameActionListener actionListener) {
        this.context = context;
        this.actionListener = actionListener;
        this.progressBarContoller = new ProgressBarContoller(context);
        this.game = ArchmageClientApplication.getArchmageApplication().getNetGame();
        this.playerCardAnimationListener = new PlayerCardAnimationListener(actionListener);
        this.grid = (GridLayout) context.findViewById(R.id.playerHand);

        int w = ArchmageApplication.getArchmageApplication().getIntProperty("card.width", 0);
        int h = ArchmageApplication.getArchmageApplication().getIntProperty("card.height", 0);
        tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    }

    /**
     * The enemy card view goes in at child index 1 of the root; showEnemyMove brings it to the
     * front before animating.
     */
    private void initCardsViews() {
        enemyViewCard = new CardImageView(context);
        enemyViewCard.setCardListener(actionListener);
        ((RelativeLayout) context.findViewById(R.id.root)).addView(enemyViewCard, 1);
        createPlayerViewCard();
    }

    /**
     * Refreshes usability on the existing views, then adds a view for each owner card whose uniqId
     * is not yet in the grid, so repeated calls do not duplicate cards.
     */
    public void updatePlayerCards() {
        // A null bitmap means clear() has run. The activity is finished, and the check inside the
        // loop stops before any drawing.
        if (tempBitmap == null) {
            context.finish();
        }
        Point size = determineCardSize();
        updateCardsUsage(game);
        for (PlayerCard card : game.getOwner().getCards()) {
            if (hasThisCard(grid, card)) continue;
            CardImageView view = new CardImageView(context);
            view.setCardListener(actionListener);
            view.setLayoutParams(new ViewGroup.LayoutParams(size.x, size.y));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            Card cardById = ArchmageApplication.getArchmageApplication().getCards().getCardById(card.getCardId());
            // Usability is worked out from the owner's current state, and the view shows it
            // through updateUsage below.
            card.setCanBeUsed(GameUtil.isCardCanBeUsedByPlayer(game.getOwner(), cardById));
            view.setPlayerCard(card);
            if (tempBitmap == null) {
                context.finish();
                return;
            }
            // Every new card is drawn onto the same tempBitmap, and the scaled result is what the
            // view displays.
            Canvas canvas = new Canvas(tempBitmap);
            CardPaintHelper.drawCard(canvas, 0, 0, 3, cardById, false, true, false, context.getResources(), 0);

            Bitmap bitmap = BitmapUtils.scaleBitmap(tempBitmap, size.x, size.y);
            view.setImageBitmap(bitmap);

            // Splits the spare width evenly around six columns. For example, a 1080 px grid with
            // 162 px cards gives (1080 - 972) / 12 = 9 px on each side.
            params.rightMargin = (grid.getWidth() - size.x * 6) / 12;
            params.leftMargin = (grid.getWidth() - size.x * 6) / 12;
            // Centres the card in the strip. A card 240 px high gives deckHeight 252 and (252 -
            // 240) / 2 = 6 px above and below.
            params.topMargin = (int) ((deckHeight - size.y) / 2);
            params.bottomMargin = (int) ((deckHeight - size.y) / 2);

            view.setOnTouchListener(new PlayerCardTouchListener(cardById));

            view.updateUsage();
            grid.addView(view, params);
        }
        grid.invalidate();
    }

    /**
     * Sets canBeUsed on each owner card. Then, for each grid view, it swaps in the owner card with
     * the same uniqId so the view holds the fresh object, and calls updateUsage on every view. A
     * view with no matching uniqId keeps its old PlayerCard.
     */
    private void updateCardsUsage(NetworkGame game) {
        CardsCollection cards = ArchmageApplication.getArchmageApplication().getCards();
        for (PlayerCard card : game.getOwner().getCards()) {
            card.setCanBeUsed(GameUtil.isCardCanBeUsedByPlayer(game.getOwner(), cards.getCardById(card.getCardId())));
        }

        for (int i = 0; i < grid.getChildCount(); i++) {
            CardImageView view = (CardImageView) grid.getChildAt(i);
            for (PlayerCard card : game.getOwner().getCards()) {
                if (card.getUniqId().equals(view.getPlayerCard().getUniqId())) {
                    view.setPlayerCard(card);
                }
            }

            view.updateUsage();
        }
    }

    /**
     * Linear scan of the grid children, which must all be CardImageView, matched by uniqId.
     */
    private boolean hasThisCard(GridLayout grid, PlayerCard card) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            CardImageView view = (CardImageView) grid.getChildAt(i);
            if (view.getPlayerCard().getUniqId().equals(card.getUniqId())) {
                return true;
            }
        }

        return false;
    }

    private void buildGameState() {
        updateGameStateInital();
    }

    /**
     * Runs the same sequence as updateGameStateInital but leaves lockTextAnim alone, so changes
     * are animated. The grid is raised first so the hand stays above the board. Walls go before
     * towers because updateTower offsets its text by the wallImageHeight that updateWall captures.
     */
    public void updateGameState() {
        grid.bringToFront();
        RelativeLayout enemyWall = (RelativeLayout) context.findViewById(R.id.enemyWall);
        RelativeLayout playerWall = (RelativeLayout) context.findViewById(R.id.playerWall);

        RelativeLayout enemyTower = (RelativeLayout) context.findViewById(R.id.enemyTower);
        RelativeLayout playerTower = (RelativeLayout) context.findViewById(R.id.playerTower);

        updateWall(enemyWall, game.getEnemy());
        updateWall(playerWall, game.getOwner());

        updateTower(enemyTower, game.getEnemy());
        updateTower(playerTower, game.getOwner());

        updatePanel((ViewGroup) context.findViewById(R.id.enemyPanel), game.getEnemy());
        updatePanel((ViewGroup) context.findViewById(R.id.playerPanel), game.getOwner());

        updateResources((ViewGroup) context.findViewById(R.id.playerResources), game.getOwner());
        updateResources((ViewGroup) context.findViewById(R.id.enemyResources), game.getEnemy());
    }

    /**
     * Moves towers and walls up by deckHeight. This depends on changeBackGround having set
     * deckHeight, and each extra call moves them up again.
     */
    private void drawPlayerResources() {
        View playerTower = context.findViewById(R.id.playerTower);
        View enemyTower = context.findViewById(R.id.enemyTower);

        View playerWall = context.findViewById(R.id.playerWall);
        View enemyWall = context.findViewById(R.id.enemyWall);

        playerTower.setY(playerTower.getY() - deckHeight);
        enemyTower.setY(enemyTower.getY() - deckHeight);

        enemyWall.setY(enemyWall.getY() - deckHeight);
        playerWall.setY(playerWall.getY() - deckHeight);
    }

    /**
     * Sets deckHeight from the card size, shrinks the background to the root height minus the
     * strip, and pins the grid to the bottom at strip height. For example, 240 px cards give a 252
     * px strip.
     */
    private void changeBackGround() {
        Point cardSize = determineCardSize();
        AppCompatImageView backgroundImg = (AppCompatImageView) context.findViewById(R.id.backgroundImg);
        ViewGroup.LayoutParams params = backgroundImg.getLayoutParams();
        deckHeight = cardSize.y + cardSize.y * 0.05f;
        params.height = (int) (context.findViewById(R.id.root).getHeight() - deckHeight);
        backgroundImg.setLayoutParams(params);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(grid.getWidth(), (int) deckHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        grid.setLayoutParams(layoutParams);
    }

    public ProgressBarContoller getProgressBar() {
        return progressBarContoller;
    }

    /**
     * Card width is 90% of one sixth of the background width, and the height keeps the native
     * aspect ratio. For example, a 1080 px background gives 1080 / 6 * 0.9 = 162; native 300x450
     * gives a ratio of 0.54 and a height of 243. The background must already be laid out on the
     * first call, because the result is cached.
     */
    private Point determineCardSize() {
        if (cardSize == null) {
            AppCompatImageView backgroundImg = (AppCompatImageView) context.findViewById(R.id.backgroundImg);
            float cardWidth = backgroundImg.getWidth() / 6f * 0.9f;
            int w = ArchmageApplication.getArchmageApplication().getIntProperty("card.width", 0);
            int h = ArchmageApplication.getArchmageApplication().getIntProperty("card.height", 0);
            float ratio = cardWidth / w;
            float cardHeight = h * ratio;

            cardSize = new Point((int) cardWidth, (int) cardHeight);
        }

        return cardSize;
    }


    /**
     * The parent's children come in pairs for bricks, magic and recruits, in that order: even
     * indices hold the amount group, odd indices hold the per-turn text. It is used for both
     * players despite the parameter name.
     */
    private void updateResources(ViewGroup parent, PlayerInfo enemy) {
        updateResource((ViewGroup) parent.getChildAt(0), enemy.getResource(GameResourceType.BRICKS).getAmount(), enemy.getResource(GameResourceType.BRICKS).getPerTurn());
        updatePerTurn((AppCompatTextView) parent.getChildAt(1), enemy.getResource(GameResourceType.BRICKS).getPerTurn());

        updateResource((ViewGroup) parent.getChildAt(2), enemy.getResource(GameResourceType.MAGIC).getAmount(), enemy.getResource(GameResourceType.MAGIC).getPerTurn());
        updatePerTurn((AppCompatTextView) parent.getChildAt(3), enemy.getResource(GameResourceType.MAGIC).getPerTurn());

        updateResource((ViewGroup) parent.getChildAt(4), enemy.getResource(GameResourceType.RECRUITS).getAmount(), enemy.getResource(GameResourceType.RECRUITS).getPerTurn());
        updatePerTurn((AppCompatTextView) parent.getChildAt(5), enemy.getResource(GameResourceType.RECRUITS).getPerTurn());
    }

    /**
     * Per-turn text is stored as the number plus a trailing space and compared in that form. Once
     * unlocked, the old text must parse as a number. For example, old "2 " and new 3 give a diff
     * of +1, the "ress_up" sound and a floating "+1".
     */
    private void updatePerTurn(AppCompatTextView textView, int perTurn) {
        textView.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("kaushanscript"));
        String oldText = textView.getText().toString();
        if (!oldText.equals(perTurn + " ") && !lockTextAnim) {
            int diff = perTurn - Integer.valueOf(oldText.trim());

            String soundFile = diff > 0 ? "ress_up" : "resb_down";
            SoundUtil.getInstance(context).play(ArchmageUtil.getRIndex(soundFile, "raw", context));
            createTextAnimation(diff, textView, 0);
        }
        textView.setText(perTurn + " ");
    }

    /**
     * The amount text is the second child of the group's second child; only the amount is written.
     */
    private void updateResource(ViewGroup parent, int amount, int perTurn) {
        AppCompatTextView value = (AppCompatTextView) ((ViewGroup) parent.getChildAt(1)).getChildAt(1);
        value.setText(amount + "");
    }

    /**
     * Avatars load through Picasso only when the URL differs from the one stored in the view tag,
     * so repeated updates do not reload them. A null image shows the noface drawable.
     */
    private void updatePanel(ViewGroup parent, PlayerInfo enemy) {
        AppCompatImageView img = (AppCompatImageView) parent.getChildAt(0);
        if (enemy.getImg() == null) {
            img.setImageResource(R.drawable.noface);
        } else if (img.getTag() == null || !img.getTag().equals(enemy.getImg())) {
            ArchmageClientApplication.getArchmageApplication().getPicasso().load(enemy.getImg()).into(img, new CircleImageCallback(img, R.drawable.noface));
            img.setTag(enemy.getImg());
        }

        // The name is rewrapped at 11 and the font set only when the shown text differs from the
        // player name.
        AppCompatTextView nameView = (AppCompatTextView) parent.getChildAt(1);
        if (nameView.getText() == null || !enemy.getName().equals(nameView.getText().toString())) {
            nameView.setText(PlayerPanelUtils.wrapName(enemy.getName(), 11));
            nameView.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
        }
    }

    /**
     * Wall text has the form "current/max". The old value is parsed from that text on every pass,
     * including the locked first one, so the text must start with a number.
     */
    private void updateWall(ViewGroup enemyWall, PlayerInfo enemy) {
        AppCompatImageView wallImg = (AppCompatImageView) enemyWall.getChildAt(0);
        AppCompatTextView text = (AppCompatTextView) enemyWall.getChildAt(1);


        int newValue = enemy.getWall();
        String newText = newValue + "/" + enemy.getMaxWall();


        loadImageToView(wallImg, "wall/" + enemy.getWallName() + ".png");
        // Measured once and reused, so every wall margin is computed against the same full height.
        if (wallImageHeight == 0) {
            wallImageHeight = wallImg.getHeight();
        }

        // For example, old 20 and new 12 give a diff of -8: the "damage" sound, a floating "-8"
        // and pink particles.
        int oldValue = Integer.parseInt(text.getText().toString().split("/")[0].trim());
        int diff = newValue - oldValue;


        if (!lockTextAnim && !text.getText().toString().equals(newText)) {
            String soundFile = diff > 0 ? "towerwall" : "damage";
            SoundUtil.getInstance(context).play(ArchmageUtil.getRIndex(soundFile, "raw", context));
            createTextAnimation(diff, text, -wallImageHeight / 2);
            createExplosion(diff, text);
        }

        text.setText(newValue + "/" + enemy.getMaxWall());
        // Only drops or gains above 5 from a positive start are animated, over 2000 ms. Smaller
        // changes, or a start of 0, set the margin at once.
        if (oldValue > 0 && Math.abs(oldValue - newValue) > 5) {
            int newHeight = wallImageHeight - (wallImageHeight * newValue) / enemy.getMaxWall();
            wallImg.startAnimation(new TowerWallAnimation(enemyWall.getChildAt(0), 2000, newHeight));

        } else {
            setHeightMargin(wallImg, newValue, enemy.getMaxWall(), wallImageHeight);
        }
    }

    /**
     * Puts a pooled label at the view's screen position shifted by yOffset. Negative values show
     * as-is; zero and positive values get a "+" and green. Over 3000 ms the label fades from 1 to
     * 0 and accelerates upward by wallImageHeight. When it ends, GONE returns the label to the
     * pool and its hardware layer is released.
     */
    private void createTextAnimation(final int value, View image, int yOffset) {
        Point point = ViewGroupUtils.getLocationOnScreen(image);
        final AppCompatTextView textAnimation = getAvailableTextView();
        textAnimation.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        textAnimation.setText(value < 0 ? "" + value : "+" + value);
        String color = value < 0 ? "#e65a5a" : "#02c109";
        textAnimation.setTextColor(Color.parseColor(color));
        textAnimation.setTypeface(ArchmageApplication.getArchmageApplication().getTypeface("bubble_shadow"));
        textAnimation.setX(point.x);
        textAnimation.setX(point.x);
        textAnimation.setY(point.y + yOffset);

        AnimationSet animationSet = new AnimationSet(false);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        animationSet.addAnimation(alphaAnimation);

        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, -wallImageHeight);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        translateAnimation.setFillAfter(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(3000);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textAnimation.setVisibility(View.GONE);
                textAnimation.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        textAnimation.setVisibility(View.VISIBLE);
        textAnimation.setAnimation(animationSet);
    }

    /**
     * Returns the first GONE label. Otherwise it inflates a new one, adds it to the pool and the
     * root, and returns it. A new label is not GONE until its animation ends, so overlapping
     * animations each get their own label.
     */
    private AppCompatTextView getAvailableTextView() {
        for (AppCompatTextView textView : animationText) {
            if (textView.getVisibility() == View.GONE) return textView;
        }

        AppCompatTextView animation = (AppCompatTextView) LayoutInflater.from(context).inflate(R.layout.valuediffdext, null);
        animationText.add(animation);
        RelativeLayout root = (RelativeLayout) context.findViewById(R.id.root);
        root.addView(animation);
        return animation;
    }

    /**
     * Returns early when the text already reads "tower/max", leaving images untouched. A missing
     * tower name is set to "blue" on the PlayerInfo itself.
     */
    private void updateTower(ViewGroup enemyTower, PlayerInfo enemy) {
        AppCompatTextView towerText = (AppCompatTextView) enemyTower.getChildAt(1);
        String newValue = enemy.getTower() + "/" + enemy.getMaxTower();

        if (towerText.getText().toString().equals(newValue)) return;
        AppCompatImageView towerHead = (AppCompatImageView) ((ViewGroup) enemyTower.getChildAt(0)).getChildAt(0);
        AppCompatImageView tower = (AppCompatImageView) ((ViewGroup) enemyTower.getChildAt(0)).getChildAt(1);


        if (enemy.getTowerName() == null) {
            enemy.setTowerName("blue");
        }


        // The tower body is loaded only while its tag is null. The red and blue names share
        // tower.png; any other name uses its own file.
        if (tower.getTag() == null) {
            tower.setTag(enemy.getTowerName());
            if (!enemy.getTowerName().equals("red") && !enemy.getTowerName().equals("blue")) {
                loadImageToView(tower, "tower/tower_" + enemy.getTowerName() + ".png");
            } else {
                loadImageToView(tower, "tower/tower.png");
            }
        }

        if (enemy.getTowerName() != null) {
            // Below 15 the broken head is shown; for example, a tower of 14 loads
            // tower_head_<name>_broken.png.
            if (enemy.getTower() < 15) {
                loadImageToView(towerHead, "tower/tower_head_" + enemy.getTowerName() + "_broken.png");
            } else {
                loadImageToView(towerHead, "tower/tower_head_" + enemy.getTowerName() + ".png");
            }
        }

        // Past the early return the value has changed, so the text, particles and sound fire
        // whenever animations are unlocked.
        int oldValue = Integer.parseInt(towerText.getText().toString().split("/")[0].trim());
        if (!lockTextAnim) {
            int diff = enemy.getTower() - oldValue;
            createTextAnimation(diff, towerText, -wallImageHeight / 2);
            createExplosion(diff, towerText);
            String soundFile = diff > 0 ? "towerwall" : "damage";
            SoundUtil.getInstance(context).play(ArchmageUtil.getRIndex(soundFile, "raw", context));
        }

        towerText.setText(newValue);

        if (oldValue > 0 && Math.abs(oldValue - enemy.getTower()) > 5) {
            // Uses the tower image's current height, measured on each call, and moves the
            // container, which is child 0, rather than the image.
            int newHeight = tower.getHeight() - (tower.getHeight() * enemy.getTower()) / enemy.getMaxTower();
            tower.startAnimation(new TowerWallAnimation(enemyTower.getChildAt(0), 2000, newHeight));

        } else {
            setHeightMargin(enemyTower.getChildAt(0), enemy.getTower(), enemy.getMaxTower(), tower.getHeight());
        }
    }

    /**
     * Decodes the asset and tags the view with its path, so the same path is not decoded twice. On
     * IOException the error is logged and the image and tag stay as they were.
     */
    private void loadImageToView(AppCompatImageView tower, String path) {
        if (!path.equals(tower.getTag())) {
            try {
                InputStream stream = context.getAssets().open(path);
                tower.setImageBitmap(BitmapFactory.decodeStream(stream));
                stream.close();
                tower.setTag(path);
            } catch (IOException e) {
                Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Fires one burst of 50 particles from the view with a 1000 ms lifetime. Blue stars mark
     * gains; pink stars mark losses or zero.
     */
    private void createExplosion(final int value, View image) {
        ParticleSystem ps;
        ps = new ParticleSystem(context, 50, value > 0 ? R.drawable.star_blue : R.drawable.star_pink, 1000);
        ps.setSpeedRange(0.05f, 0.1f)
                .setFadeOut(500)
                .setScaleRange(0.5f, 0.5f)
                .oneShot(image, 50);
    }

    /**
     * Top margin is standard minus standard*current/max in integer division. For example, height
     * 200, current 30 and max 100 give 200 - 6000/100 = 140. A max of 0 throws
     * ArithmeticException, and a current above max gives a negative margin.
     */
    private ViewGroup.MarginLayoutParams setHeightMargin(View image, Integer current, Integer max, Integer standartHeight) {
        float margin = standartHeight - (standartHeight * current) / max;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
        layoutParams.setMargins(0, (int) margin, 0, 0);
        image.setLayoutParams(layoutParams);
        return layoutParams;
    }

    /**
     * Like updateGameState but without raising the grid. It ends by unlocking animations, so every
     * later pass animates.
     */
    private void updateGameStateInital() {
        RelativeLayout enemyWall = (RelativeLayout) context.findViewById(R.id.enemyWall);
        RelativeLayout playerWall = (RelativeLayout) context.findViewById(R.id.playerWall);

        RelativeLayout enemyTower = (RelativeLayout) context.findViewById(R.id.enemyTower);
        RelativeLayout playerTower = (RelativeLayout) context.findViewById(R.id.playerTower);

        updateWall(enemyWall, game.getEnemy());
        updateWall(playerWall, game.getOwner());

        updateTower(enemyTower, game.getEnemy());
        updateTower(playerTower, game.getOwner());

        updatePanel((ViewGroup) context.findViewById(R.id.enemyPanel), game.getEnemy());
        updatePanel((ViewGroup) context.findViewById(R.id.playerPanel), game.getOwner());

        updateResources((ViewGroup) context.findViewById(R.id.playerResources), game.getOwner());
        updateResources((ViewGroup) context.findViewById(R.id.enemyResources), game.getEnemy());
        lockTextAnim = false;
    }

    /**
     * Draws the card into a fresh native-size bitmap, scales it to card size and starts it right
     * of the screen and above the top. It then slides it in over 400 ms, with the listener told
     * which view moved. For example, a root 1080 px wide with 162x243 cards starts at (1161, -243)
     * and ends at (486, 40).
     */
    public void showEnemyMove(PlayerCard card, PlayerCardAnimationListener animListener) {
        if (animListener == null) {
            animListener = this.playerCardAnimationListener;
        }

        Point size = determineCardSize();
        int w = ArchmageApplication.getArchmageApplication().getIntProperty("card.width", 0);
        int h = ArchmageApplication.getArchmageApplication().getIntProperty("card.height", 0);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        CardPaintHelper.drawCard(canvas, 0, 0,
                3, ArchmageApplication.getArchmageApplication().getCards().getCardById(card.getCardId()),
                false, true, false, context.getResources(), 0);

        Bitmap bitmap1 = BitmapUtils.scaleBitmap(bitmap, size.x, size.y);

        enemyViewCard.setPlayerCard(card);
        enemyViewCard.setImageBitmap(bitmap1);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size.x, size.y);
        enemyViewCard.setLayoutParams(layoutParams);

        RelativeLayout root = (RelativeLayout) context.findViewById(R.id.root);

        enemyViewCard.setX(root.getWidth() + size.x / 2);
        enemyViewCard.setY(-size.y);

        animListener.setMovedCard(enemyViewCard);
        enemyViewCard.updateDiscard();
        enemyViewCard.bringToFront();
        enemyViewCard.animate()
                .x(root.getWidth() / 2 - size.x / 3)
                .y(size.x / 4)
                .setDuration(400)
                .withLayer()
                .setListener(animListener)
                .start();

        SoundUtil.getInstance(null).play(ArchmageUtil.getRIndex("deal", "raw", context));
    }

    /**
     * Returns true if any owner card has a non-null action. Only DISCARD cards are animated: their
     * view drops below the grid's bottom over 400 ms.
     */
    public boolean fireExtraAction(PlayerCardAnimationListener animListener) {
        if (animListener == null) {
            animListener = this.playerCardAnimationListener;
        }
        boolean hasActions = false;
        for (PlayerCard card : game.getOwner().getCards()) {
            if (card.getAction() != null) {
                if (card.getAction().equals(PlayerCardAction.DISCARD)) {
                    for (int i = 0; i < grid.getChildCount(); i++) {
                        CardImageView view = (CardImageView) grid.getChildAt(i);
                        if (view.getPlayerCard().getUniqId().equals(card.getUniqId())) {
                            view.animate()
                                    .withLayer()
                                    .x(view.getX())
                                    .y(grid.getBottom() + view.getWidth() / 4)
                                    .setDuration(400)
                                    .setListener(animListener)
                                    .start();
                        }
                    }

                }
                hasActions = true;
            }
        }

        return hasActions;
    }

    /**
     * Matching views are collected before removal so child indices do not shift during the scan.
     * Each removed view's card also leaves the owner's list.
     */
    public void removeCards() {
        List<CardImageView> views = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            CardImageView view = (CardImageView) grid.getChildAt(i);
            if (PlayerCardAction.DISCARD.equals(view.getPlayerCard().getAction())) {
                views.add(view);
            }
        }

        for (CardImageView view : views) {
            grid.removeView(view);
            game.getOwner().getCards().remove(view.getPlayerCard());
        }

        // Enemy cards have no views in the grid, so DISCARD enemy cards are removed from the model
        // only.
        List<PlayerCard> cards = new ArrayList<>();
        for (PlayerCard card : game.getEnemy().getCards()) {
            if (PlayerCardAction.DISCARD.equals(card.getAction())) {
                cards.add(card);
            }
        }

        game.getEnemy().getCards().removeAll(cards);
    }

    /**
     * After this the scratch bitmap is gone, and updatePlayerCards finishes the activity instead
     * of drawing.
     */
    public void clear() {
        grid.removeAllViews();
        tempBitmap.recycle();
        tempBitmap = null;
    }

    /**
     * The order matters. Card views and sizes come first. changeBackGround sets deckHeight, which
     * drawPlayerResources and the hand margins use. The locked first state pass comes before the
     * hand. If the game is waiting on the enemy, a move is requested, and finally the progress bar
     * starts.
     */
    void initScreen() {
        initCardsViews();
        changeBackGround();
        drawPlayerResources();
        buildGameState();
        updatePlayerCards();
        actionListener.buildEnemyMove();
        if (game.getWaitPlayerId().equals(game.getEnemy().getId())) {
            actionListener.requestForMove();
        }

        getProgressBar().start();
    }

    public GameActionListener getActionListener() {
        return actionListener;
    }


    /**
     * Hidden overlay for the played card, centred horizontally and parked 1.25 card heights above
     * the top; the root's width must already be known.
     */
    private void createPlayerViewCard() {
        playerViewCard = new CardImageView(context);
        playerViewCard.setVisibility(View.GONE);
        Point size = determineCardSize();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size.x, size.y);
        playerViewCard.setLayoutParams(layoutParams);
        RelativeLayout root = (RelativeLayout) context.findViewById(R.id.root);
        root.addView(playerViewCard);


        playerViewCard.setX(root.getWidth() / 2 - size.x / 2);
        playerViewCard.setY((float) (-size.y * 1.25));
    }

    /**
     * Finds the grid view whose PlayerCard equals the request and copies its image into the
     * overlay. A Point stored in the view's tag is taken as the position to restore first. The
     * overlay is placed at the card's screen coordinates and shown, then the grid view is removed;
     * only the first match is handled.
     */
    public void updatePlayerViewCard(PlayerCard request) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            CardImageView card = (CardImageView) grid.getChildAt(i);
            if (card.getPlayerCard().equals(request)) {
                playerViewCard.setImageDrawable(card.getDrawable());
                playerViewCard.setPlayerCard(request);
                if (card.getTag() != null) {
                    Point location = (Point) card.getTag();
                    card.setX(location.x);
                    card.setY(location.y);
                }


                int[] locationOnScreen = new int[2];
                card.getLocationOnScreen(locationOnScreen);
                playerViewCard.setX(locationOnScreen[0]);
                playerViewCard.setY(locationOnScreen[1]);
                playerViewCard.updateDiscard();
                playerViewCard.setVisibility(View.VISIBLE);
                playerViewCard.bringToFront();
                grid.removeView(card);
                break;
            }
        }
    }
}
