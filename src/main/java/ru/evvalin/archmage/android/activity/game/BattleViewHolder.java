/*
 * Binds a game's state to the battle screen: walls, towers, player panels, resource counters and
 * the player's hand of card views. The constructor sets the layout and gives a GameController
 * (network or local) and a DeckController references to each other and to this holder. initScreen
 * must run once: it sizes the hand area, lifts walls and towers by that height, draws the state
 * with animations locked, then deals the cards. Later calls to updateGameState redraw the same
 * views. Each changed number then also shows a floating +/- text, a particle burst and a sound.
 */
package ru.evvalin.archmage.android.activity.game;

import android.graphics.BitmapFactory;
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
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.plattysoft.leonids.ParticleSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.game.animation.TowerWallAnimation;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.ArchmageUtil;
import ru.evvalin.archmage.android.util.Consts;
import ru.evvalin.archmage.android.util.PlayerPanelUtils;
import ru.evvalin.archmage.android.util.SoundUtil;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.android.util.view.ViewGroupUtils;
import ru.evvalin.archmage.model.helper.GameUtil;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.game.GameResourceType;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.components.deck.DeckController;

public class BattleViewHolder {

    private BattleActivity context;
    private NetworkGame game;
    /**
     * Cached from the first wall view with a nonzero height; it stays zero, and is retried on each
     * update, until layout has measured the wall. Used as the pixel range for wall margins and as
     * the travel distance of floating texts.
     */
    private int wallImageHeight = 0;
    /**
     * Pool of floating difference labels added to the root layout; a label is free for reuse when
     * it is GONE.
     */
    private List<AppCompatTextView> animationText = new ArrayList<>();
    /**
     * True until the initial draw finishes, so the starting values appear without sounds, texts or
     * particles.
     */
    private boolean lockTextAnim = true;
    /**
     * Last size computed by determineCardSize; static, so it is shared by every holder.
     */
    private static Point cardSize;
    private DeckController deckController;
    private GameController gameController;
    /**
     * Pixel height given to the hand area, computed in changeBackGround and used to lift walls and
     * towers.
     */
    private float deckHeight;

    /**
     * Must run before any view lookup, since it sets the content view; the controller class
     * depends on whether the game is networked.
     */
    BattleViewHolder(BattleActivity context) {
        context.setContentView(R.layout.gamesurface);
        this.context = context;
        this.game = ((ArchmageClientApplication) context.getApplication()).getNetGame();
        this.gameController = game.isNetwork() ? new NetworkController(this.context) : new GameController(this.context);
        this.gameController.setViewHolder(this);
        deckController = new DeckController((ViewGroup) this.context.findViewById(R.id.playerHand), gameController);
        this.gameController.setController(this.deckController);
    }


    /**
     * Walls are updated before towers so wallImageHeight is cached before the tower text
     * animations use it as an offset.
     */
    public void updateGameState() {
        RelativeLayout enemyWall = (RelativeLayout) context.findViewById(R.id.enemyWall);
        RelativeLayout playerWall = (RelativeLayout) context.findViewById(R.id.playerWall);
        RelativeLayout enemyTower = (RelativeLayout) context.findViewById(R.id.enemyTower);
        RelativeLayout playerTower = (RelativeLayout) context.findViewById(R.id.playerTower);
        updateWall(enemyWall, game.getEnemy());
        updateWall(playerWall, game.getOwner());
        updateTower(game, enemyTower, game.getEnemy());
        updateTower(game, playerTower, game.getOwner());

        updatePanel((ViewGroup) context.findViewById(R.id.enemyPanel), game.getEnemy());
        updatePanel((ViewGroup) context.findViewById(R.id.playerPanel), game.getOwner());

        updateResources((ViewGroup) context.findViewById(R.id.playerResources), game.getOwner());
        updateResources((ViewGroup) context.findViewById(R.id.enemyResources), game.getEnemy());

    }

    /**
     * Children alternate for bricks, magic and recruits in that order: even indices 0, 2, 4 hold
     * amount groups, odd indices 1, 3, 5 the per-turn labels.
     */
    private void updateResources(ViewGroup resources, PlayerInfo info) {
        updateResource((ViewGroup) resources.getChildAt(0), info.getResource(GameResourceType.BRICKS).getAmount(),
                info.getResource(GameResourceType.BRICKS).getPerTurn());
        updatePerTurn(((AppCompatTextView) resources.getChildAt(1)), info.getResource(GameResourceType.BRICKS)
                .getPerTurn());
        updateResource((ViewGroup) resources.getChildAt(2), info.getResource(GameResourceType.MAGIC).getAmount(),
                info.getResource(GameResourceType.MAGIC).getPerTurn());
        updatePerTurn(((AppCompatTextView) resources.getChildAt(3)), info.getResource(GameResourceType.MAGIC)
                .getPerTurn());
        updateResource((ViewGroup) resources.getChildAt(4), info.getResource(GameResourceType.RECRUITS).getAmount(),
                info.getResource(GameResourceType.RECRUITS).getPerTurn());
        updatePerTurn(((AppCompatTextView) resources.getChildAt(5)), info.getResource(GameResourceType.RECRUITS)
                .getPerTurn());

    }

    /**
     * Labels are stored with a trailing space, hence the comparison with perTurn + " " and the
     * trim before parsing. Example: label "3 " and perTurn 5 give diff 2, the "ress_up" sound and
     * a "+2" rising from the label. The text is always rewritten, which sets the baseline for the
     * next comparison.
     */
    private void updatePerTurn(AppCompatTextView tv, int perTurn) {
        tv.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("kaushanscript"));
        String current = tv.getText().toString();
        if (!current.equals(perTurn + " ") && !lockTextAnim) {
            int diff = perTurn - Integer.valueOf(current.trim());
            String soundName = diff > 0 ? "ress_up" : "resb_down";
            SoundUtil
                    .getInstance(context)
                    .play(ArchmageUtil.getRIndex(soundName, "raw", context));
            createTextAnimation(diff, tv, 0);
        }
        tv.setText(perTurn + " ");
    }

    private void updateResource(ViewGroup resource, int amount, int perTurn) {
        // The amount label is the second child of the group's second child.
        AppCompatTextView resTv = (AppCompatTextView) ((ViewGroup) resource.getChildAt(1)).getChildAt(1);
        resTv.setText(amount + "");
    }

    /**
     * The face is fetched only when the image value differs from the tag stored on the view, so
     * repeated updates do not reload it; a null image shows the default face.
     */
    private void updatePanel(ViewGroup panel, PlayerInfo info) {
        AppCompatImageView face = (AppCompatImageView) panel.getChildAt(0);
        if (info.getImg() == null) {
            face.setImageResource(R.drawable.noface);
        } else if (face.getTag() == null || !face.getTag().equals(info.getImg())) {
            ArchmageClientApplication.getArchmageApplication().getPicasso().load(info.getImg())
                    .into(face, new CircleImageCallback(face, R.drawable.noface));
            face.setTag(info.getImg());
        }
        // The two panels use different ids for the name view, so the player id is tried first and
        // the enemy id second.
        AppCompatTextView nameTv = ((AppCompatTextView) panel.findViewById(R.id.playerName));
        if (nameTv == null) {
            nameTv = ((AppCompatTextView) panel.findViewById(R.id.enemyName));
        }
        if (nameTv.getText() == null || !info.getName().equals(nameTv.getText().toString())) {
            nameTv.setText(PlayerPanelUtils.wrapName(info.getName(), Consts.MAX_CHARS_IN_NAME));
            nameTv.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
        }

    }

    /**
     * Loads the wall image named by the player's wall, shows "wall/max" in the label and sets how
     * much of the wall image is visible.
     */
    private void updateWall(ViewGroup wallLayout, PlayerInfo info) {
        AppCompatImageView wall = (AppCompatImageView) wallLayout.getChildAt(0);
        AppCompatTextView wallTv = (AppCompatTextView) wallLayout.getChildAt(1);
        String newValue = info.getWall() + "/" + info.getMaxWall();

        loadImageToView(wall, "wall/" + info.getWallName() + ".png");

        if (wallImageHeight == 0) {
            wallImageHeight = wall.getHeight();
        }
        // The old value is the part before the slash, so "20/50" gives 20.
        int previous = Integer.parseInt(wallTv.getText().toString().split("/")[0].trim());
        int d = info.getWall() - previous;
        if (!lockTextAnim && !wallTv.getText().toString().equals(newValue)) {
            String soundName = d > 0 ? "towerwall" : "damage";
            SoundUtil
                    .getInstance(context)
                    .play(ArchmageUtil.getRIndex(soundName, "raw", context));
            createTextAnimation(d, wallTv, -wallImageHeight / 2);
            createExplosion(d, wallTv);
        }
        wallTv.setText(info.getWall() + "/" + info.getMaxWall());
        // A change of more than 5 from a nonzero old value animates over 2000; otherwise the
        // margin is set at once. Example: height 200, wall 20 of 50 gives 200 - 200*20/50 = 120,
        // leaving 80 pixels of wall visible.
        if (previous > 0 && Math.abs(previous - info.getWall()) > 5) {
            int to = wallImageHeight - (wallImageHeight * info.getWall() / info.getMaxWall());
            wall.startAnimation(new TowerWallAnimation(wallLayout.getChildAt(0), 2000, to));
        } else {
            setHeightMargin(wall, info.getWall(), info.getMaxWall(), wallImageHeight);
        }

    }

    /**
     * Places a pooled label at the target's screen position shifted by offset, shows the signed
     * difference, and fades it while it moves up by wallImageHeight over 3000 ms. Example: d = -7
     * shows a red "-7"; d = 0 shows a green "+0".
     */
    private void createTextAnimation(int d, View v, int offset) {
        final Point coords = ViewGroupUtils.getLocationOnScreen(v);
        final AppCompatTextView valueDiff = getAvailableTextView();
        // A hardware layer is used only while animating and is dropped in onAnimationEnd.
        valueDiff.setLayerType(AppCompatTextView.LAYER_TYPE_HARDWARE, null);
        valueDiff.setText((d >= 0 ? "+" : "") + d);
        valueDiff.setTextColor(Color.parseColor(d < 0 ? "#e65a5a" : "#02c109"));
        valueDiff.setTypeface(ArchmageApplication.getArchmageApplication().getTypeface("bubble_shadow"));

        valueDiff.setX(coords.x);
        valueDiff.setX(coords.x);
        valueDiff.setY(coords.y + offset);
        final AnimationSet animationSet = new AnimationSet(false);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        animationSet.addAnimation(alphaAnimation);
        TranslateAnimation tA = new TranslateAnimation(0, 0, 0, -wallImageHeight);
        tA.setInterpolator(new AccelerateInterpolator());
        tA.setFillAfter(true);
        animationSet.addAnimation(tA);
        animationSet.setDuration(3000L);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting GONE returns the label to the pool used by getAvailableTextView.
                valueDiff.setVisibility(View.GONE);
                valueDiff.setLayerType(AppCompatTextView.LAYER_TYPE_NONE, null);
            }
        });
        valueDiff.setVisibility(View.VISIBLE);
        valueDiff.setAnimation(animationSet);
    }

    /**
     * Returns the first GONE label, otherwise inflates one and adds it to the root and the pool,
     * so the pool grows only to the largest number of labels shown at once.
     */
    private AppCompatTextView getAvailableTextView() {
        for (AppCompatTextView view : animationText) {
            if (view.getVisibility() == View.GONE) {
                return view;
            }
        }
        AppCompatTextView view = (AppCompatTextView) LayoutInflater.from(context).inflate(R.layout.valuediffdext, null);
        animationText.add(view);
        RelativeLayout root = (RelativeLayout) context.findViewById(R.id.root);
        root.addView(view);
        return view;
    }

    /**
     * All work, including image changes, happens only when the label text changes; deathmatch
     * games show the tower without its maximum.
     */
    private void updateTower(NetworkGame game, ViewGroup towerLayout, PlayerInfo info) {
        String newValue;
        AppCompatTextView towerTv = (AppCompatTextView) towerLayout.getChildAt(1);

        if ("deathmatch".equalsIgnoreCase(game.getGameType())) {
            newValue = info.getTower() + "";
        } else {
            newValue = info.getTower() + "/" + info.getMaxTower();
        }
        if (!towerTv.getText().toString().equals(newValue)) {
            AppCompatImageView towerHead = (AppCompatImageView) ((ViewGroup) towerLayout.getChildAt(0))
                    .getChildAt(0);
            AppCompatImageView tower = (AppCompatImageView) ((ViewGroup) towerLayout.getChildAt(0))
                    .getChildAt(1);
            // A missing tower name defaults to blue and is written back to the player info.
            if (info.getTowerName() == null) {
                info.setTowerName("blue");
            }

            // The body image is chosen once per view and tagged; red and blue share the plain
            // tower image.
            if (tower.getTag() == null) {
                tower.setTag(info.getTowerName());
                if (info.getTowerName().equals("red") || info.getTowerName().equals("blue")) {
                    loadImageToView(tower, "tower/tower.png");
                } else {
                    loadImageToView(tower, "tower/tower_" + info.getTowerName() + ".png");
                }
            }
            if (info.getTowerName() != null) {
                // Below 15 the broken head image is shown.
                if (info.getTower() < 15) {
                    loadImageToView(towerHead, "tower/tower_head_" + info.getTowerName() + "_broken.png");
                } else {
                    loadImageToView(towerHead, "tower/tower_head_" + info.getTowerName() + ".png");
                }
            }
            // Parsing the part before the slash works for both label formats.
            int previous = Integer.parseInt(towerTv.getText().toString().split("/")[0].trim());
            if (!lockTextAnim) {
                int d = info.getTower() - previous;
                createTextAnimation(d, towerTv, -wallImageHeight / 2);
                createExplosion(d, towerTv);
                String soundName = d > 0 ? "towerwall" : "damage";
                SoundUtil.getInstance(context).play(ArchmageUtil.getRIndex(soundName, "raw", context));
            }
            towerTv.setText(newValue);
            // Same rule of more than 5 as for walls. The margin goes on the container holding head
            // and body so both move together; the range is the body's height.
            if (previous > 0 && Math.abs(previous - info.getTower()) > 5) {
                int to = tower.getHeight() - (tower.getHeight() * info.getTower() / info.getMaxTower());
                tower.startAnimation(new TowerWallAnimation(towerLayout.getChildAt(0),
                        2000, to));
            } else {
                setHeightMargin(towerLayout.getChildAt(0), info.getTower(), info.getMaxTower(), tower.getHeight());
            }
        }
    }

    /**
     * Decodes the asset only when the path differs from the view's tag. The tag is set only after
     * a successful load, so a failed path is retried next time; errors are logged and the old
     * image stays.
     */
    private void loadImageToView(AppCompatImageView img, String path) {
        if (!path.equals(img.getTag())) {
            try {
                InputStream stream = context.getAssets().open(path);
                img.setImageBitmap(BitmapFactory.decodeStream(stream));
                stream.close();
                img.setTag(path);
            } catch (IOException e) {
                Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * One burst of 50 particles from the given view, each living 1000 ms: blue stars for gains,
     * pink for losses or zero.
     */
    private void createExplosion(int d, View location) {
        ParticleSystem rain;
        rain = new ParticleSystem(context, 50, (d > 0) ? R.drawable.star_blue
                : R.drawable.star_pink, 1000L);
        rain.setSpeedRange(0.05f, 0.1f).setFadeOut(500L).setScaleRange(0.5f,
                0.5f).oneShot(location, 50);
    }

    /**
     * The top margin pushes the view down by the missing fraction of its height, using integer
     * arithmetic: current equal to max gives 0, current 0 gives the full height.
     */
    private ViewGroup.MarginLayoutParams setHeightMargin(View v, Integer current, Integer max, Integer height) {
        float topMargin = height - (height * current / max);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.setMargins(0, (int) topMargin, 0, 0);
        v.setLayoutParams(params);
        return params;
    }


    /**
     * draw this screen without animation, then enable animations
     */
    private void updateGameStateInital() {
        RelativeLayout enemyWall = (RelativeLayout) context.findViewById(R.id.enemyWall);
        RelativeLayout playerWall = (RelativeLayout) context.findViewById(R.id.playerWall);
        RelativeLayout enemyTower = (RelativeLayout) context.findViewById(R.id.enemyTower);
        RelativeLayout playerTower = (RelativeLayout) context.findViewById(R.id.playerTower);
        updateWall(enemyWall, game.getEnemy());
        updateWall(playerWall, game.getOwner());
        updateTower(game, enemyTower, game.getEnemy());
        updateTower(game, playerTower, game.getOwner());

        updatePanel((ViewGroup) context.findViewById(R.id.enemyPanel), game.getEnemy());
        updatePanel((ViewGroup) context.findViewById(R.id.playerPanel), game.getOwner());

        updateResources((ViewGroup) context.findViewById(R.id.playerResources), game.getOwner());
        updateResources((ViewGroup) context.findViewById(R.id.enemyResources), game.getEnemy());
        // Unlocked last so every view written in this pass stays free of animation.
        lockTextAnim = false;
    }

    /**
     * Order matters: changeBackGround computes deckHeight, which drawPlayerResources uses. All
     * steps read measured view sizes, so this gives real sizes only after layout has run.
     */
    void initScreen() {
        changeBackGround();
        drawPlayerResources();
        updateGameStateInital();
        initCardsViews();
    }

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
     * The hand height is the space below the player resources, capped at the root height / 2.6.
     * Example: root 1040 gives a cap of 400; if the resources end at 700, the space of 340 is
     * used. The background then fills the remaining 700.
     */
    private void changeBackGround() {
        int bottom = context.findViewById(R.id.root).getHeight();
        deckHeight = bottom - context.findViewById(R.id.playerResources).getBottom();
        deckHeight = (int) (bottom / 2.6f < deckHeight ? (bottom / 2.6f) : deckHeight);
        FrameLayout deck = (FrameLayout) context.findViewById(R.id.playerHand);
        RelativeLayout.LayoutParams deckparams = new RelativeLayout.LayoutParams(deck.getWidth(), (int) deckHeight);
        deckparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        deck.setLayoutParams(deckparams);

        AppCompatImageView background = (AppCompatImageView) context.findViewById(R.id.backgroundImg);
        ViewGroup.LayoutParams params = background.getLayoutParams();
        params.height = (int) (bottom - deckHeight);
        background.setLayoutParams(params);
        background.requestLayout();
        deckController.setCardSize(determineCardSize((int) deckHeight));
        deckController.calcCenterPoints();
    }

    /**
     * Fits a card with the card.width:card.height ratio inside 98% of the hand height and 98% of a
     * sixth of its width. Example: hand 600x300, card 100x150: maxWidth 98, maxHeight 294, x = 147
     * fits under 294, so the result is 98x147.
     */
    private Point determineCardSize(int deckHeight) {
        int maxHeight = (int) (context.findViewById(R.id.playerHand).getLayoutParams().height * 0.98f);
        int maxWidth = (int) (context.findViewById(R.id.playerHand).getLayoutParams().width / 6 * 0.98f);
        int cardWidth = ArchmageApplication.getArchmageApplication().getIntProperty("card.width", 0);
        int cardHeight = ArchmageApplication.getArchmageApplication().getIntProperty("card.height", 0);
        int x = (int) ((maxWidth / (float) cardWidth) * cardHeight);
        int y = (int) ((maxHeight / (float) cardHeight) * cardWidth);
        if (x > maxHeight) {
            maxWidth = y;
        } else {
            maxHeight = x;
        }
        cardSize = new Point(maxWidth, maxHeight);
        return cardSize;
    }

    /**
     * One view is built per card in the owner's hand. It is usable and movable when the owner can
     * pay for it, and discardable unless it has the CANT_DISCARDED effect.
     */
    private void initCardsViews() {
        deckController.setCardSize(determineCardSize(0));
        deckController.calcCenterPoints();
        List<View> cardsLinedUp = new ArrayList<View>();
        for (PlayerCard card : game.getOwner().getCards()) {
            Card altCard = ArchmageApplication.getArchmageApplication().getCards().getCardById(card.getCardId());
            CardImageView im = gameController.drawCardToView(card, deckController);
            im.setCanUse(GameUtil.isCardCanBeUsedByPlayer(game.getOwner(), altCard));
            im.setCanMove(GameUtil.isCardCanBeUsedByPlayer(game.getOwner(), altCard));
            im.setCanDiscard(altCard.getEffect("CANT_DISCARDED") == null);
            im.updateUsage();
            cardsLinedUp.add(im);
        }

        deckController.fillUpDeck(cardsLinedUp, null);
        SoundUtil.getInstance(context).play(ArchmageUtil.getRIndex("deal", "raw", context));
        // If another player is due to move, the controller is asked for the enemy move with a
        // delay of 700 for network games or 1000 otherwise; otherwise touch is enabled and help is
        // shown.
        int delay = game.isNetwork() ? 700 : 1000;
        if (game.getWaitPlayerId().intValue() != game.getOwner().getId()) {
            gameController.requestEnemyMove(deckController, delay);
        } else {
            deckController.attachTouchListeners();
            gameController.showHelp();
        }
    }


}
