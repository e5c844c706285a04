/*
 * Drives the online lobby screen NetworkGamesList under Robolectric against a GameServer started
 * for each test. A second player from NetTestSupport.Player acts through server calls and, once
 * connected, collects pushed messages the tests can check. setUp starts the server before loading
 * the application, and tearDown resets statics before stopping the server. Server replies and
 * socket messages are not there at once, so each test polls with waitFor for the grid count, a
 * toast, an activity or a message before asserting. The two offline tests open the lobby from the
 * main menu and read the result the menu receives.
 */
package ru.evvalin.archmage.net;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;

import ru.evvalin.R;
import ru.evvalin.android.service.SocketService;
import ru.evvalin.android.socket.SocketClientListener;
import ru.evvalin.android.socket.SocketThread;
import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.activity.GlobalChatActivity;
import ru.evvalin.archmage.android.activity.ImprovementsActivity;
import ru.evvalin.archmage.android.activity.MainMenuActivity;
import ru.evvalin.archmage.android.activity.NetworkGamesList;
import ru.evvalin.archmage.android.activity.SelectNetCardsActivity;
import ru.evvalin.archmage.android.activity.TopActivity;
import ru.evvalin.archmage.android.activity.UserProfileActivity;
import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.GameInfo;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.game.OpenGameRequest;
import ru.evvalin.archmage.model.message.Message;
import ru.evvalin.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evvalin.archmage.android.activity.game.BattleTest.towerText;
import static ru.evvalin.archmage.net.NetTestSupport.lobby;
import static ru.evvalin.archmage.net.NetTestSupport.waitFor;

/**
 * The online lobby (NetworkGamesList) against the game server stand-in, with a second player
 * that plays through plain HTTP and a websocket.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    /**
     * Both are replaced by every setUp.
     */
    private ArchmageClientApplication app;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = NetTestSupport.startServer();
        app = TestSupport.loadApp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetStatics();
        // JUnit still runs tearDown when setUp fails, and server is then null if startServer
        // threw.
        if (server != null) {
            server.stop();
        }
    }

    private static GridView grid(NetworkGamesList lobby) {
        return (GridView) lobby.findViewById(R.id.gamesList);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void loginFillsThePanelAndShowsTheOpenGames() throws Exception {
        // Bob creates his game, with both arguments null, before the lobby opens, so it must be in
        // the first list the lobby loads.
        NetTestSupport.Player bob = new NetTestSupport.Player(server, "bob", "Bob");
        bob.create(null, null);

        NetworkGamesList lobby = lobby(app, server, false);
        waitFor("the grid", () -> grid(lobby).getAdapter().getCount() == 1);

        // Logging in starts SocketService, fills the player panel from the profile with 100 coins
        // and 0 wins for this profile, and stores a token.
        assertEquals(SocketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.playerInfo).getVisibility());
        assertEquals(app.getProfile().getName(), text(lobby.getWindow().getDecorView(), R.id.playerName));
        assertEquals("100", text(lobby.getWindow().getDecorView(), R.id.playerCoins));
        assertEquals("0", text(lobby.getWindow().getDecorView(), R.id.playerWins));
        assertNotNull(app.getToken());
        // The grid item is the GameInfo itself, and the cell view the adapter builds for position
        // 0 shows its player's name.
        GameInfo game = (GameInfo) grid(lobby).getItemAtPosition(0);
        assertEquals("Bob", game.getPlayerName());
        View cell = grid(lobby).getAdapter().getView(0, null, grid(lobby));
        assertEquals("Bob", text(cell, R.id.gamePlayer));
    }

    @Test
    public void createdGamesReachTheOtherPlayersAndLeaveWithThem() throws Exception {
        NetworkGamesList lobby = lobby(app, server, true);
        // After connect, Bob's messages list collects what the server pushes to him.
        NetTestSupport.Player bob = new NetTestSupport.Player(server, "bob", "Bob").connect();

        // Creating a game puts the own game in the grid and shows the game_created toast. Bob then
        // receives gc. followed by the game id.
        lobby.findViewById(R.id.createGame).performClick();
        waitFor("the own game", () -> grid(lobby).getAdapter().getCount() == 1);
        assertEquals(app.getString(R.string.game_created), toastText());
        GameInfo own = (GameInfo) grid(lobby).getItemAtPosition(0);
        assertEquals(app.getProfile().getUserId(), own.getUserId());
        waitFor("gc. at Bob", () -> bob.messages.contains("gc." + own.getGameId()));

        // Bob's game reaches the app the same way and leaves on his game/leave. That brings the
        // grid back to the own game alone and leaves no entry under his player name in
        // app.getGames.
        GameInfo bobs = bob.create(null, null);
        waitFor("gc. in the app", () -> grid(lobby).getAdapter().getCount() == 2);
        bob.call("game/leave", new HashMap<>(), Object.class);
        waitFor("gcl. in the app", () -> grid(lobby).getAdapter().getCount() == 1);
        assertEquals(own.getGameId(), ((GameInfo) grid(lobby).getItemAtPosition(0)).getGameId());
        assertFalse(app.getGames().containsKey(bobs.getPlayerName()));

        // Back leaves the lobby and the server closes its game.
        lobby.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("gcl. at Bob", () -> bob.messages.contains("gcl." + own.getGameId()));
        // A fresh login for Bob must list no open games.
        assertTrue(new NetTestSupport.Player(server, "bob", "Bob").login.getGames().isEmpty());
    }

    private static String toastText() {
        // The toast's text is read from the last child of its view group.
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) toast.getChildAt(toast.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void aLongPressShowsThePlayerAndATapJoinsTheGame() throws Exception {
        NetTestSupport.Player bob = new NetTestSupport.Player(server, "bob", "Bob").connect();
        GameInfo game = bob.create(null, null);
        NetworkGamesList lobby = lobby(app, server, false);
        waitFor("the grid", () -> grid(lobby).getAdapter().getCount() == 1);
        ShadowActivity shadow = shadowOf(lobby);

        // A long press on position 0 opens Bob's profile, with his id passed as a string extra
        // named id.
        grid(lobby).getOnItemLongClickListener().onItemLongClick(grid(lobby), null, 0, 0);
        Intent profile = shadow.getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(bob.id()), profile.getStringExtra("id"));

        // A tap joins the game and starts the battle for result with request code 10000.
        // app.getNetGame then holds the network game with the local profile as owner, Bob as enemy
        // and an opening hand of 6 cards. Bob is told with go. plus the game id.
        grid(lobby).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult battle = startedBattle(shadow);
        assertEquals(10000, battle.requestCode);
        NetworkGame netGame = app.getNetGame();
        assertEquals(game.getGameId(), netGame.getGameId());
        assertTrue(netGame.isNetwork());
        assertEquals(app.getProfile().getUserId(), netGame.getOwner().getId());
        assertEquals(Integer.valueOf(bob.id()), netGame.getEnemy().getId());
        assertEquals(6, netGame.getOwner().getCards().size());
        waitFor("go. at Bob", () -> bob.messages.contains("go." + game.getGameId()));
    }

    @Test
    public void socketMessagesReachTheCurrentScreen() throws Exception {
        // Here the local player owns the game and Bob joins through games/open with a 30-card
        // deck. The lobby starts the battle and its grid becomes empty.
        NetworkGamesList lobby = lobby(app, server, true);
        lobby.findViewById(R.id.createGame).performClick();
        waitFor("the own game", () -> grid(lobby).getAdapter().getCount() == 1);
        GameInfo own = (GameInfo) grid(lobby).getItemAtPosition(0);

        NetTestSupport.Player bob = new NetTestSupport.Player(server, "bob", "Bob");
        bob.call("games/open", new OpenGameRequest(own.getGameId(), NetTestSupport.deck(30)), Object.class);
        ShadowActivity shadow = shadowOf(lobby);
        startedBattle(shadow);
        assertEquals(Integer.valueOf(bob.id()), app.getNetGame().getEnemy().getId());
        assertEquals(0, grid(lobby).getAdapter().getCount());

        // Bob's text must end up as the last entry of app.getMessages. The go. message for the
        // game must also be in SocketClientListener's last messages.
        Message hello = new Message();
        hello.setMessage("hello lobby");
        bob.call("text", hello, Message.class);
        waitFor("nt. fetches the message", () -> !app.getMessages().isEmpty());
        assertEquals("hello lobby", app.getMessages().getLast().getMessage());
        assertTrue(SocketClientListener.getLastMessages().contains("go." + own.getGameId()));
    }

    @Test
    public void theSocketThreadStartsAgainAfterAStop() throws Exception {
        NetworkGamesList lobby = lobby(app, server, true);
        SocketThread socketThread = app.getSocketThread();
        // inner is a static field, read with get(null), that holds the running Thread. Reading it
        // lets the test join that thread directly.
        Field inner = SocketThread.class.getDeclaredField("inner");
        inner.setAccessible(true);
        socketThread.start(lobby);
        Thread first = (Thread) inner.get(null);
        // stop must end the thread within the 10 second join. A second start must then give a new
        // live thread, since the first one is dead.
        socketThread.stop();
        first.join(10000);
        assertFalse(first.isAlive());

        socketThread.start(lobby);
        Thread second = (Thread) inner.get(null);
        assertTrue(second.isAlive());
        socketThread.stop();
        second.join(10000);
    }

    /**
     * A player of over 200 wins reaches every button of the lobby's row on the 320 dp screen and
     * creates a deathmatch; once joined, its battle shows the towers without their maximum.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDeathmatchFromTheLobbyShowsTheTowersWithoutMaximum() throws Exception {
        NetworkGamesList lobby = lobby(app, server, true);
        // The server profile gets 201 wins and the lobby then receives "up". The test waits until
        // the deathmatch button is both visible and laid out with a width.
        server.getProfile(app.getProfile().getUserId()).setWins(201);
        lobby.onMessage("up");
        View deathmatch = lobby.findViewById(R.id.deathmatch);
        waitFor("the deathmatch button", () -> deathmatch.getVisibility() == View.VISIBLE && deathmatch.getWidth() > 0);
        ViewGroup row = (ViewGroup) deathmatch.getParent();
        // Every visible button in the row must be at least as wide as its text measured with its
        // own paint, so no label is cut. NATIVE graphics mode gives real layout sizes and text
        // measures for this check.
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView button = (TextView) row.getChildAt(i);
            if (button.getVisibility() == View.VISIBLE) {
                assertTrue(button.getText().toString(), button.getWidth() >= button.getPaint().measureText(button.getText().toString()));
            }
        }

        deathmatch.performClick();
        waitFor("the own game", () -> grid(lobby).getAdapter().getCount() == 1);
        GameInfo own = (GameInfo) grid(lobby).getItemAtPosition(0);
        NetTestSupport.Player bob = new NetTestSupport.Player(server, "bob", "Bob");
        bob.call("games/open", new OpenGameRequest(own.getGameId(), NetTestSupport.deck(30)), Object.class);
        // The battle is built from the intent the lobby started. Its tower labels must show the
        // plain tower values, with no maximum.
        BattleActivity battle = Robolectric.buildActivity(BattleActivity.class, startedBattle(shadowOf(lobby)).intent).setup().get();
        NetworkGame game = app.getNetGame();
        waitFor("the towers", () -> !towerText(battle, R.id.playerTower).isEmpty());
        assertEquals(String.valueOf(game.getOwner().getTower()), towerText(battle, R.id.playerTower));
        assertEquals(String.valueOf(game.getEnemy().getTower()), towerText(battle, R.id.enemyTower));
    }

    @Test
    public void theNavBarLeadsToTheOtherOnlineScreens() throws Exception {
        NetworkGamesList lobby = lobby(app, server, false);
        ViewGroup bar = (ViewGroup) lobby.findViewById(R.id.mainbuttons);
        // The bar's six children in order, each paired with the screen it must start, the lobby
        // itself first.
        Class<?>[] screens = {NetworkGamesList.class, GlobalChatActivity.class, TopActivity.class,
                UserProfileActivity.class, ImprovementsActivity.class, SelectNetCardsActivity.class};
        // The child count must match, so a button added to the bar without a screen here fails the
        // test.
        assertEquals(screens.length, bar.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            bar.getChildAt(i).performClick();
            assertEquals(screens[i].getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tooStrongGamesAreRefusedUnlessAChallenge() throws Exception {
        new NetTestSupport.Player(server, "bob", "Bob").create(null, null);
        // Carol's game is created with the type CHELLENGE; Bob's has none.
        new NetTestSupport.Player(server, "carol", "Carol").create(null, "CHELLENGE");
        NetworkGamesList lobby = lobby(app, server, false);
        waitFor("the grid", () -> grid(lobby).getAdapter().getCount() == 2);
        // The minimum is set after the grid has loaded, so only the taps that follow see it.
        app.getPlayerConfiguration().setMinimum(5);
        ShadowActivity shadow = shadowOf(lobby);

        // Bob's game is refused with a playertostrong dialog and no battle, while Carol's
        // challenge is joined under the same minimum.
        tap(lobby, "Bob");
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.playertostrong), text(refusal.findViewById(R.id.root), R.id.text));
        assertNull(shadow.peekNextStartedActivityForResult());

        tap(lobby, "Carol");
        startedBattle(shadow);
        assertEquals("Carol", app.getNetGame().getEnemy().getName());
    }

    @Test
    public void aPasswordGameOpensOnlyWithItsPassword() throws Exception {
        // The stored password property prefills the dialog, so the first try sends "wrong".
        new NetTestSupport.Player(server, "dave", "Dave").create("secret", null);
        app.setProperty("password", "wrong");
        NetworkGamesList lobby = lobby(app, server, false);
        waitFor("the grid", () -> grid(lobby).getAdapter().getCount() == 1);
        ShadowActivity shadow = shadowOf(lobby);

        tap(lobby, "Dave");
        Dialog ask = ShadowDialog.getLatestDialog();
        EditText password = findEditText(ask.getWindow().getDecorView());
        assertEquals("wrong", password.getText().toString());
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password shows an invalidpassword toast and starts nothing.
        waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.invalidpassword), toastText());
        assertNull(shadow.peekNextStartedActivityForResult());

        // With the right password the battle starts, and the password property now holds the value
        // that worked.
        password.setText("secret");
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        startedBattle(shadow);
        assertEquals("secret", app.getProperty("password"));
        assertEquals("Dave", app.getNetGame().getEnemy().getName());
    }

    /** The battle the lobby started; a started activity that is not a battle is passed over. */
    private static ShadowActivity.IntentForResult startedBattle(ShadowActivity shadow) throws InterruptedException {
        // Polls until a BattleActivity intent is at the head of the queue, dropping any other
        // started activity ahead of it. The battle intent is then taken off the queue.
        waitFor("the battle", () -> {
            ShadowActivity.IntentForResult next = shadow.peekNextStartedActivityForResult();
            while (next != null && !BattleActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                shadow.getNextStartedActivityForResult();
                next = shadow.peekNextStartedActivityForResult();
            }
            return next != null;
        });
        return shadow.getNextStartedActivityForResult();
    }

    /**
     * Taps the first grid entry whose player name matches, and fails the test if none does.
     */
    private static void tap(NetworkGamesList lobby, String player) {
        GridView grid = grid(lobby);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (player.equals(((GameInfo) grid.getItemAtPosition(i)).getPlayerName())) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(player + " has no game in the grid");
    }

    /**
     * Searches depth-first and returns the first EditText under view, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void withoutTheServerTheMainMenuSaysLoginFailed() throws Exception {
        // With the server stopped, the lobby closes with 20001 and the menu shows unabletologin.
        server.stop();
        assertEquals(20001, lobbyResult());
        assertEquals(app.getString(R.string.unabletologin), text(ShadowDialog.getLatestDialog().findViewById(R.id.root), R.id.text));
    }

    @Test
    public void withoutInternetTheMainMenuSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the lobby closes with 20000 and no token is stored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(20000, lobbyResult());
        assertEquals(app.getString(R.string.nointernet), text(ShadowDialog.getLatestDialog().findViewById(R.id.root), R.id.text));
        assertNull(app.getToken());
    }

    /** Opens the lobby from the main menu and hands its result back to the menu. */
    private int lobbyResult() throws Exception {
        // Clicks every menu button whose text is menus_online, then builds the lobby from the
        // intent the menu started for result.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) menu.findViewById(R.id.buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (app.getString(R.string.menus_online).equals(((TextView) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
            }
        }
        Intent started = shadowOf(menu).getNextStartedActivityForResult().intent;
        NetworkGamesList lobby = Robolectric.buildActivity(NetworkGamesList.class, started).setup().get();
        // The lobby must finish on its own. Its result code and intent are then passed to the menu
        // through receiveResult, which must leave a dialog showing.
        waitFor("the lobby to close", lobby::isFinishing);
        int result = shadowOf(lobby).getResultCode();
        shadowOf(menu).receiveResult(started, result, shadowOf(lobby).getResultIntent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return result;
    }
}
