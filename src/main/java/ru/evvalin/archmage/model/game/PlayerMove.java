/*
 * Body of GamesService.move for a network game: it names the game, the card by its unique number
 * within that game, and the PlayerCardAction to take with that card. Jackson fills it through the
 * setters and ignores unknown properties, while code building a move uses the three-argument
 * constructor.
 */
package ru.evvalin.archmage.model.game;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import ru.evvalin.archmage.model.PlayerCardAction;

/**
 * Запрос хода в сетевой игре
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerMove implements Serializable {

	/**
	 * Идентификатор игры
	 */
	private String gameId;

	/**
	 * Уникальный номер карты в игре
	 */
	private Integer cardUniqId;

	/**
	 * Что сделать с картой
	 */
	private PlayerCardAction action;

	public PlayerMove() {
	}

	/**
	 * No value is checked here, so a null game id, card number or action is stored as given.
	 */
	public PlayerMove(String gameId, Integer cardUniqId, PlayerCardAction action) {
		this.gameId = gameId;
		this.cardUniqId = cardUniqId;
		this.action = action;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public Integer getCardUniqId() {
		return cardUniqId;
	}

	public void setCardUniqId(Integer cardUniqId) {
		this.cardUniqId = cardUniqId;
	}

	public PlayerCardAction getAction() {
		return action;
	}

	public void setAction(PlayerCardAction action) {
		this.action = action;
	}
}
