/*
 * Saved per-player settings and progress: the player, a highest win count, a language flag, chosen
 * card id lists and a map from bot id to wins against that bot. Jackson reads it with unknown
 * properties ignored. setWins(botId, wins) updates all three win records in one call.
 * getBotWins(int) creates the map on demand if it was set to null.
 */
package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.List;

import ru.evvalin.archmage.model.game.PlayerInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerConfiguration {
    private PlayerInfo player;
    private int wins;
    private int minimum;
    private int botId;
    private boolean english;
    private String originalLng;
    private List<Integer> playerCards;
    private List<Integer> computerCards;
    /**
     * Keyed by bot id, valued by the number of wins recorded against that bot.
     */
    private HashMap<Integer, Integer> botWins = new HashMap<>();

    public PlayerInfo getPlayer() {
        return player;
    }

    public void setPlayer(PlayerInfo player) {
        this.player = player;
    }

    public int getWins() {
        return wins;
    }

    public void setWins(int wins) {
        this.wins = wins;
    }

    public int getBotId() {
        return botId;
    }

    public void setBotId(int botId) {
        this.botId = botId;
    }

    public boolean isEnglish() {
        return english;
    }

    public void setEnglish(boolean english) {
        this.english = english;
    }

    public String getOriginalLng() {
        return originalLng;
    }

    public void setOriginalLng(String originalLng) {
        this.originalLng = originalLng;
    }

    public List<Integer> getPlayerCards() {
        return playerCards;
    }

    public void setPlayerCards(List<Integer> playerCards) {
        this.playerCards = playerCards;
    }

    public List<Integer> getComputerCards() {
        return computerCards;
    }

    public void setComputerCards(List<Integer> computerCards) {
        this.computerCards = computerCards;
    }

    public HashMap<Integer, Integer> getBotWins() {
        return botWins;
    }

    public void setBotWins(HashMap<Integer, Integer> botWins) {
        this.botWins = botWins;
    }

    /**
     * Recreates the map when a setter or deserialization left it null, and returns 0 for a bot
     * with no entry.
     */
    public int getBotWins(int id) {
        if (botWins == null) {
            botWins = new HashMap<>();
        }
        if (botWins.containsKey(id)) {
            return botWins.get(id);
        }
        return 0;
    }

    /**
     * this.wins only ever rises, but the player gets the passed value as is, and the bot's counter
     * goes up by one per call whatever wins is. Example: wins 5, setWins(3, 4) keeps 5 here, sets
     * the player to 4 and moves bot 3 from 0 to 1. A botId of zero or below records no bot win.
     */
    public void setWins(int botId, int wins) {
        if (this.wins < wins) {
            this.wins = wins;
        }
        if (player != null) {
            player.setWins(wins);
        }
        if (botId > 0) {
            // Reading through getBotWins first also guarantees the map exists before put runs.
            int botWinCount = getBotWins(botId) + 1;
            botWins.put(botId, botWinCount);
        }
    }

    @Override
    public String toString() {
        return "PlayerConfiguration{" +
                "player=" + player +
                ", wins=" + wins +
                ", minimum=" + minimum +
                ", botId=" + botId +
                ", english=" + english +
                ", originalLng='" + originalLng + '\'' +
                ", playerCards=" + playerCards +
                ", computerCards=" + computerCards +
                ", botWins=" + botWins +
                '}';
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }
}
