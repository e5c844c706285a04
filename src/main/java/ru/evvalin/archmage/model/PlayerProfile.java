/*
 * Jackson bean for the user's server profile: scalar stats plus three nested lists of CardInfo,
 * ImprovementView and AchievementItem beans. Every one of these types is Serializable and skips
 * unknown JSON properties, so the whole profile reads and serializes as one piece.
 */
package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * Профиль пользователя на сервере
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerProfile implements Serializable {

    /**
     * Идентификатор пользователя
     */
    private Integer userId;

    /**
     * Имя пользователя
     */
    private String name;

    /**
     * Звание пользователя
     */
    private String title;

    /**
     * Аватар: адрес или имя картинки
     */
    private String img;

    /**
     * Количество побед
     */
    private Integer wins;

    /**
     * Количество игр
     */
    private Integer games;

    /**
     * Количество монет
     */
    private Integer coins;

    /**
     * Минимальное количество карт для сетевой игры
     */
    private Integer minCards;

    /**
     * Карты пользователя
     */
    private List<CardInfo> cards;

    /**
     * Улучшения пользователя
     */
    private List<ImprovementView> improvements;

    /**
     * Достижения пользователя
     */
    private List<AchievementItem> achievementItems;

    /**
     * No-argument constructor for Jackson.
     */
    public PlayerProfile() {
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    /**
     * The counters are boxed Integers, so any of them is null when the server leaves it out, and
     * unboxing such a value throws NullPointerException.
     */
    public Integer getWins() {
        return wins;
    }

    public void setWins(Integer wins) {
        this.wins = wins;
    }

    public Integer getGames() {
        return games;
    }

    public void setGames(Integer games) {
        this.games = games;
    }

    public Integer getCoins() {
        return coins;
    }

    public void setCoins(Integer coins) {
        this.coins = coins;
    }

    public Integer getMinCards() {
        return minCards;
    }

    public void setMinCards(Integer minCards) {
        this.minCards = minCards;
    }

    /**
     * Returns the list the profile holds, not a copy, so edits through it change the profile; it
     * is null when the JSON lacks it.
     */
    public List<CardInfo> getCards() {
        return cards;
    }

    public void setCards(List<CardInfo> cards) {
        this.cards = cards;
    }

    /**
     * Also the held list, or null; each element keeps its own active flag and count.
     */
    public List<ImprovementView> getImprovements() {
        return improvements;
    }

    public void setImprovements(List<ImprovementView> improvements) {
        this.improvements = improvements;
    }

    /**
     * Also the held list, or null when the server sends no achievements.
     */
    public List<AchievementItem> getAchievementItems() {
        return achievementItems;
    }

    public void setAchievementItems(List<AchievementItem> achievementItems) {
        this.achievementItems = achievementItems;
    }
}
