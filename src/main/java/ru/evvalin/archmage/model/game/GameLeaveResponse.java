/*
 * Reply that GamesService.leave reads back, filled by Jackson through the empty constructor and
 * setters. It pairs the game id with the player's PlayerInfo as the server reports it after
 * leaving, and ignores unknown properties.
 */
package ru.evvalin.archmage.model.game;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Ответ сервера на выход из игры
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameLeaveResponse implements Serializable {

	/**
	 * Идентификатор игры
	 */
	private String gameId;

	/**
	 * Состояние игрока после выхода
	 */
	private PlayerInfo player;

	public GameLeaveResponse() {
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public PlayerInfo getPlayer() {
		return player;
	}

	public void setPlayer(PlayerInfo player) {
		this.player = player;
	}
}
