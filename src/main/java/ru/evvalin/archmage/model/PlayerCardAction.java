package ru.evvalin.archmage.model;

/**
 * Действие игрока с картой
 */
public enum PlayerCardAction {
    /**
     * Сыграть карту
     */
    APPLY,
    /**
     * Сбросить карту
     */
    DISCARD
}
