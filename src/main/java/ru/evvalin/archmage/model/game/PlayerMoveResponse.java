package ru.evvalin.archmage.model.game;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Ход игрока: ответ сервера на ход и запись в истории ходов игры
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerMoveResponse implements Serializable {

	/**
	 * Номер хода на сервере; у локальных ходов null
	 */
	private Integer id;

	/**
	 * Состояние игрока, сделавшего ход
	 */
	private PlayerInfo owner;

	/**
	 * Состояние его противника
	 */
	private PlayerInfo enemy;

	/**
	 * Игрок, который ходит следующим
	 */
	private Integer waitPlayerId;

	/**
	 * Завершение игры, если ход её закончил
	 */
	private GameEnd gameEnd;

	/**
	 * Карта, которой сделан ход
	 */
	private Integer cardId;

	/**
	 * Уникальный номер карты в игре
	 */
	private Integer cardUniqId;

	/**
	 * 1 - карта сыграна, 0 - сброшена
	 */
	private Integer action;

	/**
	 * Признак того, что ответ о собственном ходе игрока
	 */
	private boolean player;

	/**
	 * Признак того, что следующий игрок сначала должен сбросить карту
	 */
	private boolean mustDiscard;

	public PlayerMoveResponse() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public PlayerInfo getOwner() {
		return owner;
	}

	public void setOwner(PlayerInfo owner) {
		this.owner = owner;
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

	public GameEnd getGameEnd() {
		return gameEnd;
	}

	public void setGameEnd(GameEnd gameEnd) {
		this.gameEnd = gameEnd;
	}

	public Integer getCardId() {
		return cardId;
	}

	public void setCardId(Integer cardId) {
		this.cardId = cardId;
	}

	public Integer getCardUniqId() {
		return cardUniqId;
	}

	public void setCardUniqId(Integer cardUniqId) {
		this.cardUniqId = cardUniqId;
	}

	public Integer getAction() {
		return action;
	}

	public void setAction(Integer action) {
		this.action = action;
	}

	public boolean isPlayer() {
		return player;
	}

	public void setPlayer(boolean player) {
		this.player = player;
	}

	public boolean isMustDiscard() {
		return mustDiscard;
	}

	public void setMustDiscard(boolean mustDiscard) {
		this.mustDiscard = mustDiscard;
	}

	@Override
	public String toString() {
		return "PlayerMoveResponse{" +
				"id=" + id +
				", cardId=" + cardId +
				", cardUniqId=" + cardUniqId +
				", action=" + action +
				", waitPlayerId=" + waitPlayerId +
				", mustDiscard=" + mustDiscard +
				", gameEnd=" + gameEnd +
				'}';
	}
}
