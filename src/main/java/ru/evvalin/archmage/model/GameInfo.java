package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Открытая сетевая игра в списке игр
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameInfo implements Serializable {

    /**
     * Идентификатор игры
     */
    private String gameId;

    /**
     * Имя игрока, создавшего игру
     */
    private String playerName;

    /**
     * Идентификатор игрока, создавшего игру
     */
    private Integer userId;

    /**
     * Признак игры с ботом
     */
    private boolean bot;

    /**
     * Количество побед игрока, создавшего игру
     */
    private int wins;

    /**
     * MD5 пароля игры или null
     */
    private String password;

    /**
     * Тип игры: null, CHELLENGE или deathmatch
     */
    private String type;

    public GameInfo() {
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public boolean isBot() {
        return bot;
    }

    public void setBot(boolean bot) {
        this.bot = bot;
    }

    public int getWins() {
        return wins;
    }

    public void setWins(int wins) {
        this.wins = wins;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
