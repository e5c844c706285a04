package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Карта игрока на сервере: выбрана ли она для игры и сколько стоит
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardInfo implements Serializable {

    /**
     * Идентификатор карты
     */
    private Integer id;

    /**
     * Признак того, что карта выбрана для игры
     */
    private boolean selected;

    /**
     * Цена карты в монетах; больше нуля - карта ещё не куплена
     */
    private Integer cost;

    /**
     * Цена, уплаченная при покупке
     */
    private Integer costInitial;

    public CardInfo() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public Integer getCostInitial() {
        return costInitial;
    }

    public void setCostInitial(Integer costInitial) {
        this.costInitial = costInitial;
    }
}
