/*
 * Exercises the deck editor (SelectCardsActivity), reached from the main menu's settings dialog.
 * The tests cover the card grid and its totem order and filters, toggling cards in and out of the
 * player's or the computer's deck, the counter against the minimum deck size, and the click sound
 * and its mute. ShadowMediaPlayer is given media info for the pen_clicking sound so that a player
 * on it can start. A create listener collects every MediaPlayer the app makes, which lets the
 * tests count sounds. Saved state is read back through MenuScreens.saved.
 */
package ru.evvalin.archmage.android.activity;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.view.CardView;
import ru.evvalin.archmage.model.Card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evvalin.archmage.android.activity.MenuScreens.click;
import static ru.evvalin.archmage.android.activity.MenuScreens.dialogText;
import static ru.evvalin.archmage.android.activity.MenuScreens.follow;
import static ru.evvalin.archmage.android.activity.MenuScreens.fromOptions;
import static ru.evvalin.archmage.android.activity.MenuScreens.mainMenu;
import static ru.evvalin.archmage.android.activity.MenuScreens.saved;

/**
 * The deck editor and its rules; sound off.
 */
@RunWith(RobolectricTestRunner.class)
public class DeckEditorTest {

    /**
     * Totem names in the order the grid must sort cards. indexOf on this list gives each card's
     * rank, and the filter bar must hold one icon per entry.
     */
    private static final List<String> TOTEMS = Arrays.asList("quarry", "magic", "recruits", "fire", "nature", "soul", "life", "death");

    private ArchmageClientApplication app;
    /**
     * Filled by the create listener; its size is the number of players created since setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestSupport.loadApp();
        // The sound resource is registered with a duration of 100 and no preparation delay, so the
        // shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ru.evvalin/" + R.raw.pen_clicking),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // The create listener is static, so clearing it keeps later tests from adding to this
        // test's list.
        ShadowMediaPlayer.setCreateListener(null);
        TestSupport.resetStatics();
    }

    @Test
    public void settingsOpenTheDeckAndATapTogglesACard() throws Exception {
        MainMenuActivity menu = mainMenu(app);
        click(menu, R.string.menus_battle);
        // Pops the intent that the Battle click started, so that the follow inside fromOptions
        // sees the editor's intent.
        shadowOf(menu).getNextStartedActivity();
        // deck is the list held by the configuration. The later assertFalse(deck.contains(...))
        // relies on the editor changing this same list.
        List<Integer> deck = app.getPlayerConfiguration().getPlayerCards();
        // The minimum is set to the current deck size. Removing one card drops the counter below
        // it and turns it red; putting the card back restores white.
        app.setProperty("extended.minimum.cards", "" + deck.size());

        SelectCardsActivity editor = fromOptions(menu, R.id.showSelectCards, SelectCardsActivity.class);
        GridView grid = (GridView) editor.findViewById(R.id.gallery);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(app.getCards().getCards().size(), adapter.getCount());
        // Neighbouring cards must never go backwards in TOTEMS order; for example, a "magic" card
        // may follow a "quarry" card but may not come before it.
        for (int i = 1; i < adapter.getCount(); i++) {
            assertTrue("totem order", TOTEMS.indexOf(((Card) adapter.getItem(i - 1)).getTotem())
                    <= TOTEMS.indexOf(((Card) adapter.getItem(i)).getTotem()));
        }
        assertEquals(app.getPlayerConfiguration().getPlayer().getName(),
                ((TextView) editor.findViewById(R.id.playerName)).getText().toString());
        // When the editor is opened from settings, its main buttons are hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.mainbuttons).getVisibility());

        // Scans for the first grid card that is in the deck; this relies on the deck being
        // non-empty and on its cards appearing in the grid.
        int position = 0;
        while (!deck.contains(((Card) adapter.getItem(position)).getId())) {
            position++;
        }
        Integer cardId = ((Card) adapter.getItem(position)).getId();
        // getView with no convertView builds a fresh cell, and the clicks below must change this
        // same cell's color filter.
        CardView cell = (CardView) adapter.getView(position, null, grid);
        assertNull("a deck card is bright", cell.getColorFilter());
        TextView counter = (TextView) editor.findViewById(R.id.cardsCount);
        assertEquals(0xffffffff, counter.getCurrentTextColor());

        grid.performItemClick(cell, position, cardId);
        assertFalse(deck.contains(cardId));
        assertFalse(saved(app).getPlayerCards().contains(cardId));
        assertNotNull("taken out, darkened", cell.getColorFilter());
        // The counter shows deck.size(), which is already the reduced size because deck is the
        // configuration's own list.
        assertEquals("" + deck.size(), counter.getText().toString());
        assertEquals("below the minimum", 0xFFC61313, counter.getCurrentTextColor());
        // One toggle creates exactly one MediaPlayer, on pen_clicking, and starts it.
        assertEquals(1, players.size());
        assertEquals(R.raw.pen_clicking, shadowOf(players.get(0)).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        // A second click on the same cell puts the card back into the deck.
        grid.performItemClick(cell, position, cardId);
        assertTrue(saved(app).getPlayerCards().contains(cardId));
        assertNull(cell.getColorFilter());
        assertEquals(0xffffffff, counter.getCurrentTextColor());
    }

    @Test
    public void eachTotemIconShowsOnlyThatTotem() {
        SelectCardsActivity editor = fromOptions(mainMenu(app), R.id.showSelectCards, SelectCardsActivity.class);
        LinearLayout bar = (LinearLayout) editor.findViewById(R.id.totem_filter);
        GridView grid = (GridView) editor.findViewById(R.id.gallery);
        assertEquals(TOTEMS.size(), bar.getChildCount());
        int shown = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View icon = bar.getChildAt(i);
            // Tags have the form "totem_filters/NAME"; cutting off the prefix gives the totem name
            // that each card shown must carry.
            String totem = icon.getTag().toString().substring("totem_filters/".length());
            icon.performClick();
            ListAdapter adapter = grid.getAdapter();
            assertTrue(totem, adapter.getCount() > 0);
            for (int j = 0; j < adapter.getCount(); j++) {
                assertEquals(totem, ((Card) adapter.getItem(j)).getTotem());
            }
            shown += adapter.getCount();
        }
        // The filtered counts must add up to the full card count, so that no card is left out of
        // every filter.
        assertEquals("every card under one icon", app.getCards().getCards().size(), shown);
    }

    @Test
    public void tooFewCardsOpenTheEditorWithTheNeedMoreDialog() {
        MainMenuActivity menu = mainMenu(app);
        // With an empty deck, Battle opens the editor instead of a battle, together with a dialog
        // asking for more cards.
        app.getPlayerConfiguration().getPlayerCards().clear();
        click(menu, R.string.menus_battle);
        SelectCardsActivity editor = follow(menu, SelectCardsActivity.class);
        assertEquals(editor.getString(R.string.menus_need_more_cards), dialogText());
        assertEquals("0", ((TextView) editor.findViewById(R.id.cardsCount)).getText().toString());
    }

    @Test
    public void theComputersDeckIsEditedWithTypeEnemy() throws Exception {
        // player is a copy taken before editing, so the equality check below shows that the
        // player's deck is left unchanged. The computer is given its own list holding the same
        // cards.
        List<Integer> player = new ArrayList<>(app.getPlayerConfiguration().getPlayerCards());
        List<Integer> computer = new ArrayList<>(player);
        app.getPlayerConfiguration().setComputerCards(computer);
        SelectCardsActivity editor = fromOptions(mainMenu(app), R.id.showSelectCards, SelectCardsActivity.class);

        // The type "enemy" sends the toggle to the computer's deck: the first call removes the
        // card and the second restores it.
        editor.toggleCard(player.get(0), "enemy");
        assertFalse(saved(app).getComputerCards().contains(player.get(0)));
        assertEquals(player, saved(app).getPlayerCards());
        editor.toggleCard(player.get(0), "enemy");
        assertTrue(saved(app).getComputerCards().contains(player.get(0)));
    }

    @Test
    public void noSoundWhileSoundIsOff() {
        MainMenuActivity menu = mainMenu(app);
        // The toggle stores "sound" as the string "false" and swaps the button image to
        // sound_mute.
        menu.findViewById(R.id.toggleSound).performClick();
        assertEquals("false", app.getProperty("sound"));
        assertEquals(R.drawable.sound_mute, shadowOf(((android.widget.ImageButton) menu.findViewById(R.id.toggleSound))
                .getDrawable()).getCreatedFromResId());

        SelectCardsActivity editor = fromOptions(menu, R.id.showSelectCards, SelectCardsActivity.class);
        GridView grid = (GridView) editor.findViewById(R.id.gallery);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        // With sound off, a card click must create no MediaPlayer at all, not just a silent one.
        assertTrue(players.isEmpty());

        menu.findViewById(R.id.toggleSound).performClick();
        assertEquals("true", app.getProperty("sound"));
        assertEquals(R.drawable.sound, shadowOf(((android.widget.ImageButton) menu.findViewById(R.id.toggleSound))
                .getDrawable()).getCreatedFromResId());
        // Once sound is back on, the same click creates one player.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        assertEquals(1, players.size());
    }
}
