/*
 * Holds the state of one game between an owner and an enemy, read from JSON with unknown
 * properties ignored. Moves enter through addMove, which keeps a short history of at most ten and
 * stamps lastMoveDate. getLastMove, getLastMoveId and hasMove answer queries from that history. An
 * atomic counter hands out card ids. Two games are equal when their gameId values match.
 */
package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkGame implements Serializable {
    private String gameId;
    private String gameType;
    private String icon;
    private PlayerInfo owner;
    private PlayerInfo enemy;
    private int selectedCardUid;
    /**
     * Default upper bound, kept here so a game built without configuration still has a limit.
     */
    private int maxResources = 400;
    private boolean network;
    private Integer waitPlayerId;
    /**
     * Ordered oldest first; addMove appends at the tail and trims from the head.
     */
    private LinkedList<PlayerMoveResponse> moves = new LinkedList<>();
    /**
     * Starts at 1 and is only ever incremented before use, so the first id handed out is 2.
     */
    private AtomicInteger nextCardId = new AtomicInteger(1);
    /**
     * Set when the object is created and refreshed by every addMove call; there is no setter.
     */
    private long lastMoveDate = System.currentTimeMillis();

    public NetworkGame() {
    }

    public NetworkGame(String gameId) {
        this.gameId = gameId;
    }

    public void setNextCardId(AtomicInteger nextCardId) {
        this.nextCardId = nextCardId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public PlayerInfo getOwner() {
        return owner;
    }

    public void setOwner(PlayerInfo owner) {
        this.owner = owner;
    }

    public PlayerInfo getEnemy() {
        return enemy;
    }

    public void setEnemy(PlayerInfo enemy) {
        this.enemy = enemy;
    }

    public int getSelectedCardUid() {
        return selectedCardUid;
    }

    public void setSelectedCardUid(int selectedCardUid) {
        this.selectedCardUid = selectedCardUid;
    }

    public Integer getWaitPlayerId() {
        return waitPlayerId;
    }

    public void setWaitPlayerId(Integer waitPlayerId) {
        this.waitPlayerId = waitPlayerId;
    }

    public int getMaxResources() {
        return maxResources;
    }

    public void setMaxResources(int maxResources) {
        this.maxResources = maxResources;
    }

    public boolean isNetwork() {
        return network;
    }

    public void setNetwork(boolean network) {
        this.network = network;
    }

    /**
     * Prints the counter object directly instead of calling getNextCardId, so logging a game does
     * not use up a card id.
     */
    @Override
    public String toString() {
        return "NetworkGame{" +
                "nextCardId=" + nextCardId +
                ", gameId='" + gameId + '\'' +
                ", icon='" + icon + '\'' +
                ", owner=" + owner +
                ", enemy=" + enemy +
                ", selectedCardUid=" + selectedCardUid +
                ", waitPlayerId=" + waitPlayerId +
                ", maxResources=" + maxResources +
                ", network=" + network +
                ", moves=" + moves +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkGame that = (NetworkGame) o;
        return Objects.equals(gameId, that.gameId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gameId);
    }

    /**
     * On an empty list getLast throws, and the catch turns that into 0, as it does for a null list
     * or any other failure while reading the id.
     */
    public Integer getLastMoveId() {
        try{
            if(moves == null || moves.getLast() == null){
                return 0;
            }
            return moves.isEmpty() ? 0 : moves.getLast().getId().intValue();
        }catch (Exception e){
            return 0;
        }

    }

    /**
     * Any enemy id of zero or below marks the opponent as a bot.
     */
    public boolean isBot() {
        return enemy.getId() <= 0;
    }

    /**
     * Returns null rather than throwing when no move has been recorded.
     */
    public PlayerMoveResponse getLastMove() {
        return moves.isEmpty() ? null : moves.getLast();
    }

    /**
     * The timestamp moves even when the move is dropped. A move is skipped only when it is null or
     * its id equals the newest one, so older repeats can still be added. At most 10 moves are
     * kept, and an 11th evicts the oldest.
     */
    public void addMove(PlayerMoveResponse m) {
        lastMoveDate = System.currentTimeMillis();
        if (m != null && (moves.isEmpty() || !moves.getLast().getId().equals(m.getId()))) {
            moves.addLast(m);
        }
        if (moves.size() > 10) {
            moves.removeFirst();
        }
    }

    /**
     * Each call advances the shared counter, so this is not a plain getter; calling it only to
     * read the value skips an id.
     */
    public int getNextCardId() {
        return nextCardId.incrementAndGet();
    }

    /**
     * Linear scan of the retained moves only, so a move trimmed from the head is reported as
     * absent.
     */
    public boolean hasMove(Integer id) {
        for (PlayerMoveResponse m : moves) {
            if (m.getId().equals(id)) return true;
        }
        return false;
    }

    public LinkedList<PlayerMoveResponse> getMoves() {
        return moves;
    }

    public void setMoves(LinkedList<PlayerMoveResponse> moves) {
        this.moves = moves;
    }

    public long getLastMoveDate() {
        return lastMoveDate;
    }

    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }
}
