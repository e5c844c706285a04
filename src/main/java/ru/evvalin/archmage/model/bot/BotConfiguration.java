package ru.evvalin.archmage.model.bot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * Настройки бота, с которым можно сыграть без сервера (элемент bots.json)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BotConfiguration implements Serializable {

    /**
     * Идентификатор бота; игрок бота получает идентификатор -id
     */
    private Integer id;

    /**
     * Имя бота
     */
    private String name;

    /**
     * Вид замка бота
     */
    private String towerName;

    /**
     * Вид стены бота
     */
    private String wallName;

    /**
     * Картинка бота (адрес для Picasso)
     */
    private String playerImg;

    /**
     * Начальное состояние: tower;wall;brickPerTurn;magicPerTurn;zooPerTurn;brick;magic;zoo
     */
    private String start;

    /**
     * Сколько побед нужно, чтобы бот стал доступен
     */
    private int min;

    /**
     * Сколько побед над ботом показывается; больше 10000 - не показывается
     */
    private int max;

    /**
     * Признак бота, недоступного в бесплатной версии
     */
    private boolean paid;

    /**
     * Колода бота
     */
    private List<Integer> cards;

    public BotConfiguration() {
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

    public String getTowerName() {
        return towerName;
    }

    public void setTowerName(String towerName) {
        this.towerName = towerName;
    }

    public String getWallName() {
        return wallName;
    }

    public void setWallName(String wallName) {
        this.wallName = wallName;
    }

    public String getPlayerImg() {
        return playerImg;
    }

    public void setPlayerImg(String playerImg) {
        this.playerImg = playerImg;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public List<Integer> getCards() {
        return cards;
    }

    public void setCards(List<Integer> cards) {
        this.cards = cards;
    }
}
