/*
 * Robolectric tests that drive the battle screen the way a player reaches it, from the main menu.
 * Each test has the menu start a battle, builds BattleActivity from the intent the menu started
 * (openBattle), and then plays by sending touch events to the containers of the hand's cards
 * (drag). The fake clock of the paused main looper is moved on with idle. The game itself lives on
 * the application object: tests edit it before the battle opens and read it again afterwards,
 * because a restored or replayed battle puts a new game there. The helpers are static and take the
 * activity, so other tests can reuse them; tearDown resets statics so no battle carries into the
 * next test.
 */
package ru.evvalin.archmage.android.activity.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.evvalin.R;
import ru.evvalin.android.view.BotImageView;
import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.activity.MainMenuActivity;
import ru.evvalin.archmage.android.activity.SelectCardsActivity;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.bot.BotConfiguration;
import ru.evvalin.archmage.model.game.GameResourceType;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;
import ru.evvalin.archmage.model.game.PlayerInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Battles against the computer and the bots, from the main menu, with the cards dragged
 * through the deck's own touch listener.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {

    /**
     * Loaded afresh for every test; a battle reads and replaces its game through it, so assertions
     * re-read getNetGame() after the screen has acted.
     */
    private ArchmageClientApplication app;
    private MainMenuActivity menu;

    @Before
    public void setUp() {
        app = TestSupport.loadApp();
        // setup() takes the menu through create, start and resume, so its click handlers can be
        // called directly.
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Static state is reset after each test so that one test's game or settings can't leak
        // into the next.
        TestSupport.resetStatics();
    }

    @Test
    public void quickBattleIsPlayedToItsEnd() {
        // The click handler is called with no view. It puts a new game on the application and
        // starts the battle intent that openBattle later reads.
        menu.startBattle(null);
        NetworkGame game = app.getNetGame();
        // a short battle: both towers fall to the first blows
        game.getOwner().setTower(6);
        // With both walls at 0, damage lands on the towers at once.
        game.getOwner().setWall(0);
        game.getEnemy().setTower(6);
        game.getEnemy().setWall(0);
        // The owner's id is set as the player to wait for, so the owner moves first.
        BattleActivity battle = openBattle(menu, game.getOwner().getId()).get();
        // The first battle opens with the resources help dialog.
        assertEquals(app.getText(R.string.battle_help_resources), dialogText());
        // A tower label reads current over maximum, here 6 over the enemy's max.
        assertEquals("6/" + game.getEnemy().getMaxTower(), towerText(battle, R.id.enemyTower));
        // Runs the pending main-thread work so the views have their laid-out sizes and positions
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        View hand = battle.findViewById(R.id.playerHand);
        for (int id : new int[] {R.id.playerTower, R.id.playerWall, R.id.enemyTower, R.id.enemyWall}) {
            View board = battle.findViewById(id);
            // Each board view needs a real height, and its bottom edge (y plus height) must not
            // pass the top of the hand.
            assertTrue("stands above the hand", board.getHeight() > 0 && board.getY() + board.getHeight() <= hand.getY());
        }
        ViewGroup root = (ViewGroup) battle.findViewById(R.id.root);
        // Child count before play; floating value texts are added to the root during moves, which
        // the check after the game relies on.
        int views = root.getChildCount();

        game = playToTheEnd(battle);
        assertEquals(game.getEnemy().getTower() + "/" + game.getEnemy().getMaxTower(), towerText(battle, R.id.enemyTower));
        assertTrue("floating value texts", root.getChildCount() > views);
        Dialog end = ShadowDialog.getLatestDialog();
        // The expected end title is picked by comparing the owner's id with the winner id in the
        // last move's game end.
        boolean won = game.getOwner().getId().equals(game.getLastMove().getGameEnd().getWinPlayerId());
        assertEquals(app.getText(won ? R.string.victory : R.string.lose), ((TextView) end.findViewById(R.id.title)).getText());
        assertEquals(View.VISIBLE, end.findViewById(R.id.replay).getVisibility());

        end.findViewById(R.id.close).performClick();
        assertTrue(battle.isFinishing());
        // Closing finishes the battle without the 10000 result code that, with a replay extra,
        // makes the menu start a battle again.
        assertNotEquals(10000, shadowOf(battle).getResultCode());
        menu.startBattle(null);
        NetworkGame again = app.getNetGame();
        // A second quick battle gets a new game object with no moves.
        assertTrue(again != game && again.getMoves().isEmpty());
        openBattle(menu, again.getOwner().getId());
        // the help was shown once: the second battle shows the computer disclaimer, once
        assertEquals(app.getText(R.string.enemy_disclaimer), dialogText());
        // The flag read with default true is stored as false once the disclaimer has been shown.
        assertFalse(app.getBooleanProperty("computer.enemy.disclaimer", true));
    }

    @Test
    public void botBattleIsLockedUntilWonAndRecordsTheWin() {
        // Bots are taken by position in the application's list; the same index is used for the
        // grid position in tapBot and botImage.
        BotConfiguration goblin = app.getBots().get(0), orc = app.getBots().get(2);
        assertEquals(1, orc.getMin());
        menu.showBotsMenu(null);
        // A color filter on the bot image marks it as locked.
        assertNotNull("locked: grey with a lock", botImage(orc).getColorFilter());
        tapBot(orc);
        // The XXX placeholder in the message is filled with the number of wins still needed, one
        // here, and no battle is started.
        assertEquals(app.getText(R.string.need_win_more).toString().replace("XXX", "1"), dialogText());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // The menu is opened again because tapBot and botImage read the latest dialog's grid.
        menu.showBotsMenu(null);
        tapBot(goblin);
        NetworkGame game = app.getNetGame();
        assertEquals("standalone_1", game.getGameId());
        // The bot's side of the game has id -1.
        assertEquals(-1, game.getEnemy().getId().intValue());
        // the owner has the resources of a win, which counts once a move is made
        game.getOwner().getResource(GameResourceType.BRICKS).setAmount(400);
        BattleActivity battle = openBattle(menu, game.getOwner().getId()).get();
        // A downward drag discards, which counts as the move the win needs.
        drag(battle, discardable(battle), 1);
        game = playToTheEnd(battle);
        assertTrue(game.getLastMove().getGameEnd().isWinner());
        // The win is recorded under the bot's id.
        assertEquals(1, app.getPlayerConfiguration().getBotWins(goblin.getId()));
        ShadowDialog.getLatestDialog().findViewById(R.id.replay).performClick();
        assertTrue(battle.isFinishing());
        // The replay button finishes the battle with a replay extra of 1.
        assertEquals(1, shadowOf(battle).getResultIntent().getIntExtra("replay", -1));
        // The menu's result handler is driven by hand with the battle's own result code and
        // intent, as the framework would on return.
        shadowOf(menu).receiveResult(new Intent(menu, BattleActivity.class), shadowOf(battle).getResultCode(), shadowOf(battle).getResultIntent());
        assertEquals(BattleActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // The replay starts a new game with the same bot game id.
        assertTrue(app.getNetGame() != game && "standalone_1".equals(app.getNetGame().getGameId()));

        menu.showBotsMenu(null);
        // One win lifts the lock: the image has no filter any more.
        assertNull(botImage(orc).getColorFilter());
        tapBot(orc);
        assertEquals("standalone_3", app.getNetGame().getGameId());
        assertEquals(BattleActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unfinishedBattleIsSavedAndResumed() {
        menu.startBattle(null);
        ActivityController<BattleActivity> controller = openBattle(menu, app.getNetGame().getOwner().getId());
        NetworkGame game = app.getNetGame();
        CardImageView card = touchable(controller.get());
        // Drags up to play if the card can be played, otherwise down to discard it.
        drag(controller.get(), card, card.isCanMove() ? -1 : 1);
        // Lets the drag animation and the recording of the move run on the fake clock.
        idle(700);
        Integer played = card.getPlayerCard().getUniqId();
        assertEquals(played, game.getMoves().getFirst().getCardUniqId());
        // the player leaves the app; later the menu finds the battle saved
        controller.pause().stop();
        // Clearing the game in memory makes startBattle find the battle saved by the stopped
        // screen instead of reusing the object.
        app.setNetGame(null);
        menu.startBattle(null);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        ActivityController<BattleActivity> again = Robolectric.buildActivity(BattleActivity.class, intent).setup();
        BattleActivity resumed = again.get();
        NetworkGame restored = app.getNetGame();
        assertTrue(restored != game);
        assertEquals(played, restored.getMoves().getFirst().getCardUniqId());
        assertEquals(restored.getOwner().getTower() + "/" + restored.getOwner().getMaxTower(), towerText(resumed, R.id.playerTower));
        for (PlayerCard own : restored.getOwner().getCards()) {
            // Each hand container is tagged "l" plus the card's unique id.
            assertNotNull(hand(resumed).findViewWithTag("l" + own.getUniqId()));
        }

        // Back leaves it for good: the next BATTLE is a new one
        resumed.onBackPressed();
        assertTrue(resumed.isFinishing());
        again.pause().stop().destroy();
        // Destroying after Back removes the saved battle's property, so nothing is left to resume.
        assertNull(app.getProperty("standalone_battle"));
        menu.startBattle(null);
        assertTrue(app.getNetGame().getMoves().isEmpty());
    }

    /**
     * The computer's deck edited from the battle: the same battle screen comes back and goes on,
     * and the computer draws only from the edited deck.
     */
    @Test
    public void deckEditorIsOpenedFromTheBattleAndReturnsToIt() {
        // without the cards that put cards in a hand (the computer gets the player's deck), a new
        // card of the computer is a draw
        for (String effect : new String[] {"CHANGE", "GAIN", "GAIN_TOP_LEVEL", "ENEMY_GAIN", "SWITCH_CARDS",
                "STEAL_CARDS", "STEAL_RESOURCE_CARDS", "GET_LAST_CARD", "GET_LAST_OWN_PLAYED_CARD"}) {
            // Every card whose effects include one of the names above is removed from the player's
            // deck.
            for (Card card : app.getCards().getCards()) {
                if (card.getEffect(effect) != null) {
                    // The cast makes List.remove(Object) remove the id value rather than the
                    // element at that index.
                    app.getPlayerConfiguration().getPlayerCards().remove((Integer) card.getId());
                }
            }
        }
        menu.startBattle(null);
        NetworkGame game = app.getNetGame();
        ActivityController<BattleActivity> controller = openBattle(menu, game.getOwner().getId());
        BattleActivity battle = controller.get();
        // The player panel also opens the deck editor, with type "player".
        battle.findViewById(R.id.playerPanel).performClick();
        assertEquals("player", shadowOf(battle).getNextStartedActivity().getStringExtra("type"));
        // A move is made so that the battle goes on before the computer's deck is edited.
        drag(battle, touchable(battle), -1);
        idle(3000);
        battle.findViewById(R.id.enemyPanel).performClick();
        Intent edit = shadowOf(battle).getNextStartedActivity();
        assertEquals(SelectCardsActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("enemy", edit.getStringExtra("type"));

        // The battle is stopped before the editor is built, as when the editor covers it; the
        // snapshot and the enemy's held cards are taken after that.
        controller.pause().stop();
        String before = state(app.getNetGame());
        Set<Integer> held = new HashSet<>();
        for (PlayerCard card : app.getNetGame().getEnemy().getCards()) {
            held.add(card.getUniqId());
        }
        SelectCardsActivity editor = Robolectric.buildActivity(SelectCardsActivity.class, edit).setup().get();
        // The first 26 cards of the computer's deck are kept, and every other one is toggled out
        // through the editor with type "enemy".
        List<Integer> kept = new ArrayList<>(app.getPlayerConfiguration().getComputerCards().subList(0, 26));
        for (Integer id : new ArrayList<>(app.getPlayerConfiguration().getComputerCards())) {
            if (!kept.contains(id)) {
                editor.toggleCard(id, "enemy");
            }
        }
        // Back in the editor starts the battle activity again instead of just finishing.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(editor).getNextStartedActivity();
        assertEquals(BattleActivity.class.getName(), back.getComponent().getClassName());
        // the battle screen under the editor is brought back, not a second one
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Both flags must be set; other flags may be there too.
        assertEquals(flags, back.getFlags() & flags);
        // The returned intent goes to the same controller, so the screen that was stopped is the
        // one that goes on.
        controller.newIntent(back).restart().resume();
        idle(1500);
        NetworkGame resumed = app.getNetGame();
        // Moves, towers, walls and both hands are unchanged by the edit.
        assertEquals(before, state(resumed));
        // The enemy can draw only the kept cards, in the same order.
        assertEquals(kept, resumed.getEnemy().getAvailable());
        assertEquals(resumed.getOwner().getCards().size(), hand(battle).getChildCount());

        NetworkGame ended = playToTheEnd(battle);
        for (PlayerCard card : ended.getEnemy().getCards()) {
            // Each enemy card at the end was either held before the edit or drawn from the kept
            // deck.
            assertTrue(held.contains(card.getUniqId()) || kept.contains(card.getCardId()));
        }
        for (PlayerMoveResponse move : ended.getMoves()) {
            if (move.getOwner().getId().equals(ended.getEnemy().getId())) {
                // The same holds for each card the enemy played.
                assertTrue(held.contains(move.getCardUniqId()) || kept.contains(move.getCardId()));
            }
        }
    }

    /** Moves, towers, walls and hands of a battle. */
    private static String state(NetworkGame game) {
        // Builds, for example, "3 20 5 11 12 …": move count, then tower, wall and hand unique ids
        // for the owner and then the enemy.
        StringBuilder state = new StringBuilder().append(game.getMoves().size());
        for (PlayerInfo player : new PlayerInfo[] {game.getOwner(), game.getEnemy()}) {
            state.append(' ').append(player.getTower()).append(' ').append(player.getWall());
            for (PlayerCard card : player.getCards()) {
                state.append(' ').append(card.getUniqId());
            }
        }
        return state.toString();
    }

    /**
     * A card comes back when dragged less than a third of its height, when it is played without
     * the resources or discarded while it can't be.
     */
    @Test
    public void dragRulesKeepTheCardInTheHand() {
        menu.startBattle(null);
        NetworkGame game = app.getNetGame();
        PlayerInfo owner = game.getOwner();
        // card 63 costs 10 bricks and can't be discarded
        owner.getCards().set(0, new PlayerCard(63, game.getNextCardId(), owner.getId()));
        // With no bricks the card can't be played.
        owner.getResource(GameResourceType.BRICKS).setAmount(0);
        BattleActivity battle = openBattle(menu, owner.getId()).get();
        // A hand child is the tagged container; the card view is its first child.
        View rooted = hand(battle).findViewWithTag("l" + owner.getCards().get(0).getUniqId());
        // Up fails for lack of bricks.
        drag(battle, (CardImageView) ((ViewGroup) rooted).getChildAt(0), -1);
        idle(600);
        // Down fails because the card can't be discarded.
        drag(battle, (CardImageView) ((ViewGroup) rooted).getChildAt(0), 1);
        idle(600);
        View other = hand(battle).findViewWithTag("l" + owner.getCards().get(1).getUniqId());
        float x = other.getTranslationX();
        long t = SystemClock.uptimeMillis();
        other.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A lift of a quarter of the card's height stays under the third that counts as a move; a
        // height of 160 gives 40 where 53 or more would be needed.
        other.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 - other.getHeight() / 4f, 0));
        other.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10 - other.getHeight() / 4f, 0));
        idle(600);
        assertTrue(game.getMoves().isEmpty());
        assertEquals(0f, rooted.getTranslationY(), 0.1f);
        assertEquals(0f, other.getTranslationY(), 0.1f);
        assertEquals(x, other.getTranslationX(), 0.1f);
        // The card keeps its touch listener after coming back, so it can still be dragged.
        assertNotNull(shadowOf(other).getOnTouchListener());
    }

    /**
     * The discard sign covers each card view at that view's own size.
     */
    @Test
    public void discardSignFitsEachCardView() {
        final Rect drawn = new Rect();
        // The canvas only records the destination rectangle of the last bitmap drawn.
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.set(dst);
            }
        };
        // Two sizes show that the sign follows each view's bounds and is not fixed at the first
        // size drawn.
        for (int[] size : new int[][] {{120, 160}, {60, 80}}) {
            CardImageView view = new CardImageView(menu);
            view.layout(0, 0, size[0], size[1]);
            view.setDiscard(true);
            // onDraw is called directly on the view laid out by hand, with no window needed.
            view.onDraw(canvas);
            assertEquals(new Rect(0, 0, size[0], size[1]), drawn);
        }
    }

    /**
     * Replay of the quick battle, whose computer is no bot, starts the quick battle again.
     */
    @Test
    public void replayOfTheQuickBattleStartsItAgain() {
        menu.startBattle(null);
        Intent battle = shadowOf(menu).getNextStartedActivity();
        // Result code 10000 with a replay extra is what the menu treats as a replay; the quick
        // battle's game id comes back.
        shadowOf(menu).receiveResult(battle, 10000, new Intent().putExtra("replay", -2000));
        assertEquals(BattleActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals("standalone_battle", app.getNetGame().getGameId());
    }

    /**
     * Opens the battle that the menu started, with the given player to move first.
     */
    static ActivityController<BattleActivity> openBattle(Activity menu, int firstToMove) {
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(BattleActivity.class.getName(), intent.getComponent().getClassName());
        ((ArchmageClientApplication) menu.getApplication()).getNetGame().setWaitPlayerId(firstToMove);
        ActivityController<BattleActivity> battle = Robolectric.buildActivity(BattleActivity.class, intent).setup();
        // Runs the startup work of the screen, such as the first dialog, on the fake clock.
        idle(1500);
        return battle;
    }

    /**
     * Plays the owner's cards (the first playable one, else one to discard) until the game ends,
     * and waits for the end dialog.
     */
    static NetworkGame playToTheEnd(BattleActivity battle) {
        ArchmageClientApplication app = (ArchmageClientApplication) battle.getApplication();
        // At most 600 rounds of 200 ms of fake time, two minutes, until the last move carries a
        // game end.
        for (int i = 0; i < 600 && (app.getNetGame().getLastMove() == null
                || app.getNetGame().getLastMove().getGameEnd() == null); i++) {
            CardImageView card = touchable(battle);
            // No card is touchable while it isn't the owner's turn; the round then just waits.
            if (card != null) {
                drag(battle, card, card.isCanMove() ? -1 : 1);
            }
            idle(200);
        }
        // Gives the end dialog time to appear.
        idle(1500);
        return app.getNetGame();
    }

    static CardImageView discardable(Activity battle) {
        ViewGroup hand = hand(battle);
        for (int i = 0; i < hand.getChildCount(); i++) {
            // The card view is the first child of each hand container.
            CardImageView card = (CardImageView) ((ViewGroup) hand.getChildAt(i)).getChildAt(0);
            if (card.isCanDiscard()) {
                return card;
            }
        }
        // Null when no card in the hand can be discarded.
        return null;
    }

    static CardImageView touchable(Activity battle) {
        ViewGroup hand = hand(battle);
        CardImageView discard = null;
        for (int i = 0; i < hand.getChildCount(); i++) {
            View container = hand.getChildAt(i);
            // Only containers that still have a touch listener are considered.
            if (shadowOf(container).getOnTouchListener() != null) {
                CardImageView card = (CardImageView) ((ViewGroup) container).getChildAt(0);
                if (card.isCanMove()) {
                    return card;
                }
                if (card.isCanDiscard() && discard == null) {
                    discard = card;
                }
            }
        }
        // The first discardable card if none can be played; null if neither.
        return discard;
    }

    /**
     * Drags a card by its own height up (-1) or down (1) and lets it go.
     */
    static void drag(Activity battle, CardImageView card, int direction) {
        // Events go to the container, which holds the touch listener, not to the card view.
        View container = (View) card.getParent();
        long t = SystemClock.uptimeMillis();
        // The distance is one container height; with height 160 and direction 1 the finger goes
        // 10, 90, 170.
        float y = 10, dy = direction * container.getHeight();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y + dy / 2, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    static ViewGroup hand(Activity battle) {
        return (ViewGroup) battle.findViewById(R.id.playerHand);
    }

    public static String towerText(Activity battle, int id) {
        // The text is the second child of the tower's view group.
        return ((TextView) ((ViewGroup) battle.findViewById(id)).getChildAt(1)).getText().toString();
    }

    static CharSequence dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText();
    }

    private void tapBot(BotConfiguration bot) {
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        // The grid position is the bot's index in the application's list.
        grid.performItemClick(null, app.getBots().indexOf(bot), 0);
    }

    private BotImageView botImage(BotConfiguration bot) {
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        // A fresh view from the adapter with no view to reuse, so it shows the current lock state.
        return (BotImageView) grid.getAdapter().getView(app.getBots().indexOf(bot), null, grid).findViewById(R.id.bot_image);
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
