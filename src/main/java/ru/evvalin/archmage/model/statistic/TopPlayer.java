/*
 * One row of the best-players table, which StatisticService.total and week return as lists.
 * Jackson fills it through the setters and skips unknown properties. The games and wins fields are
 * boxed Integers, so a row missing either one leaves it null, and code that sorts rows or computes
 * a win ratio must check for null before unboxing.
 */
package ru.evvalin.archmage.model.statistic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Игрок в таблице лучших игроков
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TopPlayer implements Serializable {

    /**
     * Идентификатор пользователя
     */
    private Integer id;

    /**
     * Имя игрока
     */
    private String name;

    /**
     * Количество игр
     */
    private Integer games;

    /**
     * Количество побед
     */
    private Integer wins;

    /**
     * Картинка игрока
     */
    private String image;

    public TopPlayer() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getGames() {
        return games;
    }

    public void setGames(Integer games) {
        this.games = games;
    }

    public Integer getWins() {
        return wins;
    }

    public void setWins(Integer wins) {
        this.wins = wins;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
