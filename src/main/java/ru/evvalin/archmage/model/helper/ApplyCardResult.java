package ru.evvalin.archmage.model.helper;

import java.util.List;

/**
 * Результат применения карты: вес хода для компьютера
 */
public class ApplyCardResult {

    /**
     * Вес хода
     */
    private float weight;

    /**
     * Хранится только вес: затронутые карты и число эффектов никто не читает
     */
    public ApplyCardResult(List<?> cards, float weight, int effectsCount) {
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }
}
