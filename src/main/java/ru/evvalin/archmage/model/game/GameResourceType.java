package ru.evvalin.archmage.model.game;

/**
 * Тип ресурса игрока
 */
public enum GameResourceType {
	/**
	 * Кирпичи (стоимость brick)
	 */
	BRICKS,
	/**
	 * Магия (стоимость magic)
	 */
	MAGIC,
	/**
	 * Рекруты (стоимость zoo)
	 */
	RECRUITS
}
