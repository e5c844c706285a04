package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Эффект карты: действие, его величина и условие, при котором оно применяется
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardEffect implements Serializable {

    /**
     * Название действия, например ATTACK или GRAIN_OWN_TOWER
     */
    private String action;

    /**
     * Данные действия; не может быть null
     */
    private String data;

    /**
     * Величина действия
     */
    private float count;

    /**
     * Тип сравнения; null - действие применяется всегда
     */
    private String compareType;

    /**
     * Первый аргумент сравнения (считается по игроку, сыгравшему карту)
     */
    private String compareArg1;

    /**
     * Второй аргумент сравнения (считается по противнику)
     */
    private String compareArg2;

    public CardEffect() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public float getCount() {
        return count;
    }

    public void setCount(float count) {
        this.count = count;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getCompareArg1() {
        return compareArg1;
    }

    public void setCompareArg1(String compareArg1) {
        this.compareArg1 = compareArg1;
    }

    public String getCompareArg2() {
        return compareArg2;
    }

    public void setCompareArg2(String compareArg2) {
        this.compareArg2 = compareArg2;
    }

    @Override
    public String toString() {
        return "CardEffect{" +
                "action='" + action + '\'' +
                ", data='" + data + '\'' +
                ", count=" + count +
                ", compareType='" + compareType + '\'' +
                ", compareArg1='" + compareArg1 + '\'' +
                ", compareArg2='" + compareArg2 + '\'' +
                '}';
    }
}
