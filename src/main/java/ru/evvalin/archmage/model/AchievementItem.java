/*
 * Jackson bean for one user achievement. Setters fill it from server JSON and unknown properties
 * are skipped. Being Serializable lets it travel inside PlayerProfile lists.
 */
package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Достижение пользователя
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AchievementItem implements Serializable {

    /**
     * Идентификатор достижения (имя картинки achiv/<acivId>.png)
     */
    private String acivId;

    /**
     * Сколько раз получено
     */
    private int count;

    /**
     * Картинка: адрес или имя в assets
     */
    private String icon;

    /**
     * Заголовок
     */
    private String title;

    /**
     * Описание
     */
    private String text;

    /**
     * Jackson needs this no-argument constructor to create the bean before calling the setters.
     */
    public AchievementItem() {
    }

    public String getAcivId() {
        return acivId;
    }

    public void setAcivId(String acivId) {
        this.acivId = acivId;
    }

    /**
     * The field is an int, so a missing count reads as 0 rather than null.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The string is stored as received; callers must tell an address from an asset name
     * themselves.
     */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
