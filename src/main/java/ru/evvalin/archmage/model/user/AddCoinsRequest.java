/*
 * Request body asking the server to credit a number of coins for the game with the given id. The
 * coins field is a primitive int, so when it is never set or is absent from JSON it stays 0 rather
 * than null.
 */
package ru.evvalin.archmage.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Запрос на начисление монет за игру
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddCoinsRequest implements Serializable {

    /**
     * Идентификатор игры
     */
    private String gameId;

    /**
     * Количество монет
     */
    private int coins;

    public AddCoinsRequest() {
    }

    public AddCoinsRequest(String gameId, int coins) {
        this.gameId = gameId;
        this.coins = coins;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }
}
