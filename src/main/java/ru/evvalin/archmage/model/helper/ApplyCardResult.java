package ru.evvalin.archmage.model.helper;

import java.util.List;

/**
 * Результат применения карты: вес хода для компьютера и число эффектов карты
 */
public class ApplyCardResult {

    /**
     * Карты, затронутые ходом
     */
    private List<?> cards;

    /**
     * Вес хода
     */
    private float weight;

    /**
     * Количество эффектов карты
     */
    private int effectsCount;

    public ApplyCardResult(List<?> cards, float weight, int effectsCount) {
        this.cards = cards;
        this.weight = weight;
        this.effectsCount = effectsCount;
    }

    public float getWeight() {
        return weight;
    }
}
