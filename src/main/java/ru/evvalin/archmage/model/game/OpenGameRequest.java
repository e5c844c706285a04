/*
 * Body that GamesService.open sends to join a game: the game id plus the ids of the cards the
 * player picked for it. Jackson uses the empty constructor, and callers use the two-argument one.
 */
package ru.evvalin.archmage.model.game;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * Запрос на присоединение к игре
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenGameRequest implements Serializable {

	/**
	 * Идентификатор игры
	 */
	private String gameId;

	/**
	 * Карты игрока, выбранные для игры
	 */
	private List<Integer> cards;

	public OpenGameRequest() {
	}

	public OpenGameRequest(String gameId, List<Integer> cards) {
		this.gameId = gameId;
		// The list is kept by reference, not copied, so later changes to the caller's list show up
		// in this request.
		this.cards = cards;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public List<Integer> getCards() {
		return cards;
	}

	public void setCards(List<Integer> cards) {
		this.cards = cards;
	}
}
