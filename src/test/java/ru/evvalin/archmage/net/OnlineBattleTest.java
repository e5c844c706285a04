package ru.evvalin.archmage.net;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.evvalin.R;
import ru.evvalin.android.socket.SocketClient;
import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.activity.NetworkGamesList;
import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.activity.game.CardImageView;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.CardEffect;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.game.OpenGameRequest;
import ru.evvalin.archmage.model.game.OpenGameResponse;
import ru.evvalin.archmage.model.game.PlayerMove;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;
import ru.evvalin.archmage.model.message.Message;
import ru.evvalin.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The battle screen against another player through the game server stand-in. The other
 * player (Bob) plays over plain HTTP and a websocket, and always discards.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineBattleTest {

    private ArchmageClientApplication app;
    private GameServer server;
    /**
     * Set only by the polling test, which stops the server itself, so that tearDown does not stop
     * it a second time.
     */
    private boolean serverStopped;
    private NetTestSupport.Player bob;
    private ActivityController<NetworkGamesList> lobby;
    /**
     * Id of Bob's game, set in openBattle. The checks for the socket messages
     * "nm.<gameId>.<moveId>" and "gcl.<gameId>" are built from it.
     */
    private String gameId;

    @Before
    public void setUp() throws Exception {
        // frames (animations, the turn timer) follow the clock instead of running to their end
        ShadowChoreographer.setPaused(true);
        // The server must start before loadApp: startServer writes its addresses into the saved
        // properties and resets the statics that the app's services are built from.
        server = NetTestSupport.startServer();
        app = TestSupport.loadApp();
        // the rewarded video is offered on a joined Wi-Fi only
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Setting network id 1 gives the connection info a real network; Android uses -1 for none.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void tearDown() throws Exception {
        if (!serverStopped) {
            server.stop();
        }
        // Clears the once-per-process clients so that the next test builds them again against its
        // own server.
        TestSupport.resetStatics();
    }

    @Test
    public void movesGoBothWaysUntilAWinThatTheVideoRewards() throws Exception {
        // the player and Bob get ids past 127, as players of a busy server do
        for (int i = 0; i < 128; i++) {
            // Each login with a new device id takes a new id, and the Player objects themselves
            // are dropped. The later ids fall outside the -128..127 range that Integer.valueOf
            // caches, so comparing boxed ids as objects rather than values would go wrong here.
            new NetTestSupport.Player(server, "early" + i, "Early" + i);
        }
        BattleActivity battle = openBattle().get();
        NetworkGame game = app.getNetGame();
        int ownMoves = 0, bobMoves = 0;
        // Stops after 400 turns or once the last move carries a game end. Before any move is made,
        // getLastMove() is null.
        for (int i = 0; i < 400 && (game.getLastMove() == null || game.getLastMove().getGameEnd() == null); i++) {
            // The player is to move when the waited-for id equals the owner's id, compared as
            // ints.
            if (game.getWaitPlayerId().intValue() == game.getOwner().getId()) {
                // Any touchable card means the hand is built and accepting touches.
                waitFor("the hand", () -> touchable(battle, false) != null);
                CardImageView card = touchable(battle, true);
                int last = game.getLastMoveId();
                // Drags upward (negative dy) when the card can be played and its net attack is
                // above zero, and downward otherwise.
                drag(card.isCanMove() && attack(card) > 0 ? -1 : 1, card);
                waitFor("the own move", () -> game.getLastMoveId() > last);
                // Only the first own move checks that the card left the hand and that Bob's socket
                // received the new move id.
                if (ownMoves++ == 0) {
                    assertFalse(game.getOwner().getCards().contains(card.getPlayerCard()));
                    waitFor("nm. at Bob", () -> bob.messages.contains("nm." + gameId + "." + game.getLastMoveId()));
                }
            } else {
                // The move id and hand size are taken before Bob moves, so the waits below can
                // tell his move from older ones.
                int last = game.getLastMoveId(), views = hand(battle).getChildCount();
                Integer played = bobDiscards().getCardUniqId();
                waitFor("Bob's card", () -> game.getLastMoveId() > last);
                // it flies in and is applied
                idle(2000);
                // Only Bob's first move is checked: the app received his card, one more view
                // appears in the hand container, and the game waits on the player the move names.
                if (bobMoves++ == 0) {
                    assertEquals(played, game.getLastMove().getCardUniqId());
                    assertTrue("the enemy card is on the table", hand(battle).getChildCount() > views);
                    assertEquals(game.getLastMove().getWaitPlayerId(), game.getWaitPlayerId());
                }
            }
        }
        assertTrue(ownMoves > 0 && bobMoves > 0);
        assertNotNull("no winner after " + (ownMoves + bobMoves) + " moves", game.getLastMove().getGameEnd());
        waitFor("the end dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.reward) != null);
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals(app.getText(R.string.victory), ((TextView) end.findViewById(R.id.title)).getText());
        assertEquals(View.GONE, end.findViewById(R.id.replay).getVisibility());
        // Before the reward the app's coins match the server's.
        int coins = server.getProfile(app.getProfile().getUserId()).getCoins();
        assertEquals(coins, app.getProfile().getCoins().intValue());

        // Clicking the reward closes the battle at once. The coin increase arrives later from the
        // server and must equal the server's count.
        end.findViewById(R.id.reward).performClick();
        assertTrue(battle.isFinishing());
        waitFor("the reward", () -> app.getProfile().getCoins() > coins);
        assertEquals(server.getProfile(app.getProfile().getUserId()).getCoins(), app.getProfile().getCoins());
    }

    /**
     * While Bob is to move the timer runs out: the player wins by time and leaves the game at the
     * server. A message Bob sends meanwhile shows as a toast.
     */
    @Test
    public void theTimerWinsByTimeAndAMessageShowsMeanwhile() throws Exception {
        BattleActivity battle = openBattle().get();
        NetworkGame game = app.getNetGame();
        waitForBobsTurn(battle, game);
        // While Bob is to move, the turn timer's bar and icon show.
        assertEquals(View.VISIBLE, battle.findViewById(R.id.progressbar).getVisibility());
        assertEquals(View.VISIBLE, battle.findViewById(R.id.progressbar_icon).getVisibility());

        Message hello = new Message();
        hello.setMessage("hello in battle");
        hello.setRecipientId(app.getProfile().getUserId());
        // Bob posts a message addressed to the player. The toast shows the sender's name and the
        // text, separated by CRLF.
        bob.call("text", hello, Message.class);
        waitFor("the toast", () -> ShadowToast.getLatestToast() != null
                && toastText().contains("Bob\r\nhello in battle"));

        // Bob had gcl. once, when the game left the lobby; the leave sends it again
        idle(20000);
        // By now the only "gcl." is the one from when the game left the lobby.
        assertEquals(1, leaves());
        for (int i = 0; i < 30 && leaves() < 2; i++) {
            idle(1000);
        }
        // The clock loop above may end before the server answers, so this waits with real time as
        // well.
        waitFor("the leave at the server", () -> leaves() == 2);
        idle(1500);
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals(app.getText(R.string.victory), ((TextView) end.findViewById(R.id.title)).getText());
        // Once the game has ended, the timer bar is hidden.
        assertEquals(View.GONE, battle.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void theLobbyReopensARunningBattleAndBackLeavesIt() throws Exception {
        BattleActivity battle = openBattle().get();
        // Cycling the lobby through restart makes it start the battle again for result while a
        // network game is running. openBattle already took the first started intent, so this one
        // is new.
        lobby.pause().stop().restart().start().resume();
        Intent again = shadowOf(lobby.get()).getNextStartedActivityForResult().intent;
        assertEquals(BattleActivity.class.getName(), again.getComponent().getClassName());

        // Back does not leave at once: it shows a confirmation dialog, and only its button
        // finishes the screen.
        battle.onBackPressed();
        Dialog leave = ShadowDialog.getLatestDialog();
        assertEquals(app.getText(R.string.leavegame), ((TextView) leave.findViewById(R.id.text)).getText());
        assertFalse(battle.isFinishing());
        leave.findViewById(R.id.button).performClick();
        assertTrue(battle.isFinishing());
        // Leaving drops the net game, so the next lobby resume starts no battle.
        assertNull(app.getNetGame());
        lobby.pause().stop().restart().start().resume();
        assertNull(shadowOf(lobby.get()).getNextStartedActivityForResult());
    }

    /**
     * Polls that bring back a move already known change nothing; failed ones are retried, and
     * every sixth failure in a row tells the player.
     */
    @Test
    public void knownMovesAreSkippedAndFailedPollsRetried() throws Exception {
        // a long turn, so that the timer stays out of this
        app.setProperty("timeout", "120");
        BattleActivity battle = openBattle().get();
        NetworkGame game = app.getNetGame();
        waitForBobsTurn(battle, game);
        int moves = game.getMoves().size(), views = hand(battle).getChildCount();
        // the waiter asks the server at least once
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            // Each pass moves the clock 100 ms for at least 50 ms of real time, so the clock runs
            // up to about twice real pace. The long timeout set above keeps the turn from ending
            // meanwhile.
            idle(100);
            Thread.sleep(50);
        }
        // Unchanged move and view counts show that the polled moves, already known, were skipped.
        assertEquals(moves, game.getMoves().size());
        assertEquals(views, hand(battle).getChildCount());

        // With the server gone every poll fails, and the loop runs until the no-internet dialog
        // appears or 200 passes are spent.
        server.stop();
        serverStopped = true;
        for (int i = 0; i < 200 && !errorShown(); i++) {
            idle(100);
            Thread.sleep(30);
        }
        assertTrue(errorShown());
        // Failed polls add no moves.
        assertEquals(moves, game.getMoves().size());
    }

    /**
     * Bob opens a game, the player joins it from the lobby with the socket connected, and the
     * battle screen opens.
     */
    private ActivityController<BattleActivity> openBattle() throws Exception {
        // Bob's socket is open before the game exists, so he receives every "gcl." message from
        // the start.
        bob = new NetTestSupport.Player(server, "bob", "Bob").connect();
        gameId = bob.create(null, null).getGameId();
        lobby = Robolectric.buildActivity(NetworkGamesList.class).setup();
        // Only the profile is awaited here, not the token.
        waitFor("the login", () -> app.getProfile() != null);
        SocketClient.getInstance().openConnection();
        waitFor("the app's socket", () -> server.isOnline(app.getProfile().getUserId()));
        GridView grid = (GridView) lobby.get().findViewById(R.id.gamesList);
        // Bob's game must be the only one listed, so position 0 is it.
        waitFor("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        // peek leaves the intent queued, and get removes it. That way the lobby test later sees
        // only intents started afterwards.
        waitFor("the battle", () -> shadowOf(lobby.get()).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(lobby.get()).getNextStartedActivityForResult().intent;
        ActivityController<BattleActivity> battle = Robolectric.buildActivity(BattleActivity.class, intent).setup();
        idle(1500);
        assertTrue(app.getNetGame().isNetwork());
        return battle;
    }

    private void waitForBobsTurn(BattleActivity battle, NetworkGame game) throws Exception {
        // If the player moves first, any touchable card is dragged down to hand the turn to Bob.
        if (game.getWaitPlayerId().intValue() == game.getOwner().getId()) {
            waitFor("the hand", () -> touchable(battle, false) != null);
            drag(1, touchable(battle, false));
            waitFor("the own move", () -> game.getWaitPlayerId().intValue() == bob.id());
        }
        // Lets Bob's turn settle on screen, such as the timer bar.
        idle(500);
    }

    /**
     * Counts every "gcl." message for this game that Bob received. Duplicates are counted each
     * time.
     */
    private int leaves() {
        int count = 0;
        for (String message : bob.messages) {
            if (message.equals("gcl." + gameId)) {
                count++;
            }
        }
        return count;
    }

    private PlayerMoveResponse bobDiscards() throws Exception {
        // Bob reopens the game to learn his current hand, then discards its first card.
        OpenGameResponse state = bob.call("games/open", new OpenGameRequest(gameId, NetTestSupport.deck(30)), OpenGameResponse.class);
        PlayerCard card = state.getPlayer().getCards().get(0);
        PlayerMoveResponse move = bob.call("game/move", new PlayerMove(gameId, card.getUniqId(), PlayerCardAction.DISCARD), PlayerMoveResponse.class);
        // A move id shows the server accepted the discard.
        assertNotNull(move.getId());
        return move;
    }

    /**
     * A card that can be touched: with strongest, the playable one that hurts the enemy most,
     * else one to discard.
     */
    private CardImageView touchable(BattleActivity battle, boolean strongest) {
        // Returns null when no card can be touched.
        ViewGroup hand = hand(battle);
        CardImageView best = null;
        for (int i = 0; i < hand.getChildCount(); i++) {
            View container = hand.getChildAt(i);
            // Containers without a touch listener hold cards the player cannot act on.
            if (shadowOf(container).getOnTouchListener() == null) {
                continue;
            }
            CardImageView card = (CardImageView) ((ViewGroup) container).getChildAt(0);
            if (!strongest) {
                return card;
            }
            // A card that cannot be played counts as zero damage.
            int damage = card.isCanMove() ? attack(card) : 0;
            // The highest damage wins, and the first such card is kept on ties. At zero damage, a
            // discardable card replaces one that is not. For example, a playable card with attack
            // 2 beats an unplayable one with attack 5, which counts 0.
            if (best == null || damage > (best.isCanMove() ? attack(best) : 0)
                    || (damage == 0 && !best.isCanDiscard() && card.isCanDiscard())) {
                best = card;
            }
        }
        return best;
    }

    private int attack(CardImageView view) {
        // Example: ATTACK 5 plus ATTACK_OWN 2 gives 3. Each count is cast to int.
        Card card = app.getCards().getCardById(view.getPlayerCard().getCardId());
        int damage = 0;
        for (CardEffect effect : card.getEffect()) {
            if ("ATTACK".equals(effect.getAction()) || "ATTACK_TOWER".equals(effect.getAction())) {
                damage += (int) effect.getCount();
            } else if (effect.getAction().startsWith("ATTACK_OWN")) {
                damage -= (int) effect.getCount();
            }
        }
        return damage;
    }

    /**
     * Three touch events at x = 10, 10 ms apart, move from y = 10 to 10 plus one container height
     * times the direction.
     */
    private static void drag(int direction, CardImageView card) {
        View container = (View) card.getParent();
        long t = android.os.SystemClock.uptimeMillis();
        float dy = direction * container.getHeight();
        container.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        container.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
        container.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 10, 10 + dy, 0));
    }

    private static ViewGroup hand(BattleActivity battle) {
        return (ViewGroup) battle.findViewById(R.id.playerHand);
    }

    /**
     * Returns false when there is no dialog or it has no text view.
     */
    private boolean errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.text);
        return text != null && app.getText(R.string.nointernet).toString().contentEquals(text.getText());
    }

    /**
     * Joins the texts of the toast view's TextView children, so it expects the toast to have a
     * view group.
     */
    private static String toastText() {
        StringBuilder text = new StringBuilder();
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        for (int i = 0; i < toast.getChildCount(); i++) {
            if (toast.getChildAt(i) instanceof TextView) {
                text.append(((TextView) toast.getChildAt(i)).getText());
            }
        }
        return text.toString();
    }

    /** Lets the main looper run (answers, socket messages, animations) until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // the clock keeps pace with the real time the server takes, so no turn timer runs out meanwhile
        for (int i = 0; i < 400; i++) {
            // At most 400 rounds, each moving the clock 50 ms and sleeping 50 ms, for about 20 s
            // of clock time.
            idle(50);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static void idle(long ms) {
        // Because setUp paused the Choreographer, frames also run only as this clock moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
