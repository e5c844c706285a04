package ru.evvalin.archmage.model.game;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Ответ сервера на открытие игры: состояние обоих игроков и кто ходит
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenGameResponse implements Serializable {

	/**
	 * Идентификатор игры
	 */
	private String id;

	/**
	 * Игрок, открывший игру
	 */
	private PlayerInfo player;

	/**
	 * Его противник
	 */
	private PlayerInfo enemy;

	/**
	 * Игрок, который ходит
	 */
	private Integer waitPlayerId;

	/**
	 * Тип игры, например deathmatch
	 */
	private String gameType;

	public OpenGameResponse() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public PlayerInfo getPlayer() {
		return player;
	}

	public void setPlayer(PlayerInfo player) {
		this.player = player;
	}

	public PlayerInfo getEnemy() {
		return enemy;
	}

	public void setEnemy(PlayerInfo enemy) {
		this.enemy = enemy;
	}

	public Integer getWaitPlayerId() {
		return waitPlayerId;
	}

	public void setWaitPlayerId(Integer waitPlayerId) {
		this.waitPlayerId = waitPlayerId;
	}

	public String getGameType() {
		return gameType;
	}

	public void setGameType(String gameType) {
		this.gameType = gameType;
	}
}
