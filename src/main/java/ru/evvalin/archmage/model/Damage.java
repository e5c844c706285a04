package ru.evvalin.archmage.model;

/**
 * Вид урона, который наносит карта
 */
public enum Damage {
    /**
     * Сначала стена, остаток по замку
     */
    NORMAL,
    /**
     * Только стена
     */
    WALL_ONLY,
    /**
     * Только замок
     */
    TOWER_ONLY
}
