/*
 * Plain JUnit checks of the shipped data files, read from the assets folder with a default
 * ObjectMapper. readCards loads cards.json once and fills the shared id set, failing on a
 * duplicate id; the other tests check the bots and the default deck against that set. Each card is
 * also played in a fresh game while System.err is captured, and any text written there fails that
 * card.
 */
package ru.evvalin.archmage.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import ru.evvalin.archmage.model.bot.BotConfiguration;
import ru.evvalin.archmage.model.game.GameResource;
import ru.evvalin.archmage.model.game.GameResourceType;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.helper.CardsCollection;
import ru.evvalin.archmage.model.helper.GameUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The shipped cards.json, bots.json and default.json as the loading thread reads them (default
 * ObjectMapper), and the art they name.
 */
public class ShippedDataTest {

    /**
     * Relative path, resolved against the working directory of the test run.
     */
    private static final File ASSETS = new File("src/main/assets");
    /**
     * Each card's totem must be one of these, with a matching totem image.
     */
    private static final List<String> TOTEMS = Arrays.asList("quarry", "magic", "recruits", "fire", "nature", "soul", "life", "death");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static List<Card> cards;
    /**
     * Filled once by readCards and shared by every test in the class.
     */
    private static Set<Integer> ids = new HashSet<Integer>();

    @BeforeClass
    public static void readCards() throws Exception {
        cards = MAPPER.readValue(new File(ASSETS, "cards.json"), new TypeReference<List<Card>>() {
        });
        for (Card card : cards) {
            assertTrue("duplicate id " + card.getId(), ids.add(card.getId()));
        }
    }

    private static PlayerInfo player(int id) {
        PlayerInfo player = new PlayerInfo();
        player.setId(id);
        // Tower 30 and wall 10 under maximums of 100, with 40 and 3 for each of the three
        // resources.
        player.setTower(30);
        player.setWall(10);
        player.setMaxTower(100);
        player.setMaxWall(100);
        player.setResources(new ArrayList<GameResource>(Arrays.asList(
                new GameResource(GameResourceType.BRICKS, 40, 3),
                new GameResource(GameResourceType.MAGIC, 40, 3),
                new GameResource(GameResourceType.RECRUITS, 40, 3))));
        // Every known card id is available, so a card that draws can draw any of them.
        player.setAvailable(new ArrayList<Integer>(ids));
        return player;
    }

    @Test
    public void everyCardIsDrawableAndPlaysWithoutError() throws Exception {
        // Without properties no card is hidden, so all cards count toward the 70.
        CardsCollection collection = new CardsCollection(cards, null, "test");
        assertTrue("enough selectable cards for the minimum deck", collection.getCards().size() >= 70);
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so whatever a card prints is in the buffer by the time its size is checked;
        // the old stream is restored in finally.
        System.setErr(new PrintStream(printed, true));
        try {
            for (Card card : cards) {
                assertTrue(card.getTitle(), TOTEMS.contains(card.getTotem()));
                assertTrue(card.getImage(), new File(ASSETS, card.getImage()).isFile());
                assertTrue(new File(ASSETS, "totem/" + card.getTotem() + ".png").isFile());
                assertFalse(card.getTitle(), card.getEffect().isEmpty());
                for (CardEffect effect : card.getEffect()) {
                    assertNotNull(card.getTitle(), effect.getData());
                }
                // A fresh game for each card keeps one card's effects out of the next card's
                // check.
                NetworkGame game = new NetworkGame("check");
                game.setOwner(player(1));
                game.setEnemy(player(2));
                game.getOwner().setCards(GameUtil.getNewCards(game, new ArrayList<Integer>(ids), 1));
                game.getEnemy().setCards(GameUtil.getNewCards(game, new ArrayList<Integer>(ids), 2));
                // Played by player 1 with a unique id outside the hands just drawn.
                GameUtil.applyCard(new PlayerCard(card.getId(), 1000, 1), game, collection);
                assertEquals("card " + card.getId() + " " + card.getTitle() + " failed: " + printed, 0, printed.size());
            }
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void ignoredCardsAreHiddenFromSelection() {
        Properties properties = new Properties();
        // The trailing comma in the list is tolerated; exactly two cards end up hidden.
        properties.setProperty("for.ignore", cards.get(1).getId() + "," + cards.get(2).getId() + ",");
        CardsCollection collection = new CardsCollection(new ArrayList<Card>(cards), properties, "test");
        assertEquals(cards.size() - 2, collection.getCards().size());
        assertEquals(Arrays.asList(cards.get(1).getId(), cards.get(2).getId()), collection.getHidden());
        assertFalse(collection.getCards().contains(cards.get(1)));
        assertEquals("an unknown id falls back to card 0", 0, collection.getCardById(-5).getId());
    }

    @Test
    public void botsAreLegalOpponents() throws Exception {
        List<BotConfiguration> bots = MAPPER.readValue(new File(ASSETS, "bots.json"), new TypeReference<List<BotConfiguration>>() {
        });
        assertTrue(bots.size() >= 3);
        Set<Integer> botIds = new HashSet<Integer>();
        int free = 0;
        for (BotConfiguration bot : bots) {
            assertTrue(bot.getId() > 0 && botIds.add(bot.getId()));
            // Bots with a minimum of 0 need no wins to play.
            free += bot.getMin() == 0 ? 1 : 0;
            assertEquals(8, bot.getStart().split(";").length);
            for (String value : bot.getStart().split(";")) {
                // A value that isn't an integer throws and fails the test.
                Integer.parseInt(value);
            }
            // The asset URL prefix is stripped to find the image file under the assets folder.
            assertTrue(new File(ASSETS, bot.getPlayerImg().replace("file:///android_asset/", "")).isFile());
            assertTrue(bot.getName(), bot.getCards().size() > 20);
            assertTrue(bot.getName(), ids.containsAll(bot.getCards()));
        }
        assertTrue("one bot is free", free > 0);
    }

    @Test
    public void defaultConfigurationIsALegalDeck() throws Exception {
        PlayerConfiguration configuration = MAPPER.readValue(new File(ASSETS, "default.json"), PlayerConfiguration.class);
        PlayerInfo player = configuration.getPlayer();
        assertNotNull(player.getId());
        assertTrue(player.getMaxTower() > player.getTower());
        for (GameResourceType type : GameResourceType.values()) {
            assertNotNull(type.name(), player.getResource(type));
        }
        assertNotNull(configuration.getBotWins());
        List<Integer> deck = configuration.getPlayerCards();
        assertTrue(deck.size() >= 70);
        // A deck with duplicate ids would give a smaller set.
        assertEquals(deck.size(), new HashSet<Integer>(deck).size());
        assertTrue(ids.containsAll(deck));
    }
}
