/*
 * Tracks one player resource: its type, current amount and per-turn gain, with add and addPerTurn
 * changing them under fixed lower bounds. Equality and hashing use the type alone, so two
 * resources of one type compare equal whatever their amounts, and a hash set or map key holds at
 * most one per type.
 */
package ru.evvalin.archmage.model.game;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

/**
 * Модель ресурса, который используется игроком для игры
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameResource implements Serializable, Cloneable {

	/**
	 * Тип ресурса
	 */
	private GameResourceType type;

	/**
	 * Состояние ресурса, которое может меняться на протяжении игры
	 */
	private int amount;

	/**
	 * Количество ресурса, которое добавляется игроку каждый ход.
	 */
	private int perTurn;

	public GameResource() {
	}

	public GameResource(GameResourceType type, int amount, int perTurn) {
		this.type = type;
		this.amount = amount;
		this.perTurn = perTurn;
	}

	/**
	 * The amount never goes below 0: 3 plus -5 gives -2, which is stored as 0.
	 */
	public void add(int amount) {
		this.amount = this.amount + amount;
		if (this.amount < 0)
			this.amount = 0;
	}

	/**
	 * The per-turn gain is floored at 1: 2 plus -4 gives -2, which is stored as 1.
	 */
	public void addPerTurn(int amount) {
		this.perTurn = this.perTurn + amount;
		if (this.perTurn < 1)
			this.perTurn = 1;
	}

	@Override
	public GameResource clone() {
		// Builds a fresh object from the three fields instead of calling super.clone, so the copy
		// changes independently of this one.
		return new GameResource(type, amount, perTurn);
	}

	public GameResourceType getType() {
		return type;
	}

	public void setType(GameResourceType type) {
		this.type = type;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getPerTurn() {
		return perTurn;
	}

	public void setPerTurn(int perTurn) {
		this.perTurn = perTurn;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GameResource that = (GameResource) o;

		if (type != that.type) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type);
	}

	@Override
	public String toString() {
		return "resource" + "=" + type +
				", amount=" + amount +
				", perTurn=" + perTurn;
	}
}
