/*
 * Request body for creating a network game, built by one of the constructors and serialized by
 * Jackson.
 */
package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * Запрос на создание сетевой игры
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateGameRequest implements Serializable {

    /**
     * Карты игрока, выбранные для игры
     */
    private List<Integer> cards;

    /**
     * Пароль игры или null
     */
    private String password;

    /**
     * Тип игры: null, CHELLENGE или deathmatch
     */
    private String type;

    /**
     * Jackson uses this constructor when reading the JSON back.
     */
    public CreateGameRequest() {
    }

    /**
     * Creates a plain game: password and type stay null.
     */
    public CreateGameRequest(List<Integer> cards) {
        this.cards = cards;
    }

    /**
     * The list is stored as given, not copied, so later changes to it show in the request.
     */
    public CreateGameRequest(List<Integer> cards, String password, String type) {
        this.cards = cards;
        this.password = password;
        this.type = type;
    }

    /**
     * Returns the same list that was stored, or null after the no-argument constructor.
     */
    public List<Integer> getCards() {
        return cards;
    }

    public void setCards(List<Integer> cards) {
        this.cards = cards;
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
