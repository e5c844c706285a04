/*
 * Jackson bean for one improvement in the user's profile. Setters fill it from server JSON and
 * unknown properties are ignored. Being Serializable lets it travel inside PlayerProfile.
 */
package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Улучшение, которое пользователь может купить или выбрать
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImprovementView implements Serializable {

    /**
     * Идентификатор улучшения
     */
    private int id;

    /**
     * Тип улучшения; tower - вид замка, который можно выбрать
     */
    private String type;

    /**
     * Признак того, что улучшение выбрано
     */
    private boolean active;

    /**
     * Сколько куплено
     */
    private Integer count;

    /**
     * Сколько можно купить
     */
    private int max;

    /**
     * Цена в монетах
     */
    private int buy;

    /**
     * Название
     */
    private String title;

    /**
     * Краткое описание
     */
    private String desc;

    /**
     * Полное описание
     */
    private String longDesc;

    /**
     * Адрес картинки; если нет - impr/<id>.png из assets
     */
    private String img;

    /**
     * No-argument constructor for Jackson.
     */
    public ImprovementView() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The count is boxed, so it is null when the server sends none, unlike max and buy, which then
     * read as 0.
     */
    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * The bean enforces no limit itself; a count of 2 against a max of 3 means one more may be
     * bought.
     */
    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    /**
     * The price is a plain int, so it is 0 when the server omits it.
     */
    public int getBuy() {
        return buy;
    }

    public void setBuy(int buy) {
        this.buy = buy;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    /**
     * Returned as received; the asset fallback described on the field is not applied here.
     */
    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
