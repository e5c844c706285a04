/*
 * Holds the outcome of a finished game as a serializable bean that Jackson can fill while skipping
 * unknown JSON properties: move count, coins earned and total, winner id and condition, rewards,
 * statistic text, message, dialog and a winner flag. Values arrive through one of the three
 * constructors or the setters and are read back through matching getters; none of them validates
 * or derives anything. The int constants name ways a game can end, but no field here stores one.
 * The gameId field is transient, so Java serialization leaves it out, and toString omits it as
 * well.
 */
package ru.evvalin.archmage.model.game;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import ru.evvalin.archmage.model.WinCondition;

/**
 * Это состояние игры завершения игры
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameEnd implements Serializable, Cloneable {

	/**
	 * Обычное завершение игры
	 */
	public static final int REGULAR_WIN = 0;

	/**
	 * Завершение игры по таймауту
	 */
	public static final int CLOSE_BY_TIMEOUT = 1;

	/**
	 * Завершение игры игроком
	 */
	public static final int CLOSE_BY_PLAYER = 2;

	/**
	 * Количество ходов, которое потребовалось для окончания игры
	 */
	private int movesCount = 0;

	/**
	 * Количество монет, которое получил игрок за игру
	 */
	private int coins = 0;

	/**
	 * Количество монет, которое всего стало у игрока
	 */
	private int totalCoins = 0;

	/**
	 * Номер игрока, который победил в игре
	 */
	private int winPlayerId = -1;

	/**
	 * Условие победы в игре.
	 */
	private WinCondition winCondition;

	/**
	 * Призы за игру
	 */
	private List<Object> rewards;

	/**
	 * Статистика
	 */
	private String statistic;

	/**
	 * Сообщение для игрока об окончании игры
	 */
	private String message;

	/**
	 * диалог, который показывается игроку
	 */
	private String dialog;

	/**
	 * Признак того, что игрок является победителем.
	 */
	private boolean winner;

	/**
	 * Keeps the field defaults: counters at 0, winPlayerId at -1, winner false and all object
	 * fields null, so the setters must fill in the rest.
	 */
	public GameEnd() {
	}

	/**
	 * Copies every argument as given, with no checks; rewards keeps the passed list reference, so
	 * later changes to that list show through this object.
	 */
	public GameEnd(int movesCount, int coins, int totalCoins, int winPlayerId, WinCondition winCondition, List<Object> rewards, String statistic, String message, String dialog, boolean winner) {
		this.movesCount = movesCount;
		this.coins = coins;
		this.totalCoins = totalCoins;
		this.winPlayerId = winPlayerId;
		this.winCondition = winCondition;
		this.rewards = rewards;
		this.statistic = statistic;
		this.message = message;
		this.dialog = dialog;
		this.winner = winner;
	}

	/**
	 * Sets only the condition and winner id; movesCount, coins and totalCoins stay 0, winner stays
	 * false and the other references stay null.
	 */
	public GameEnd(WinCondition winCondition, int winnerId) {
		this.winCondition = winCondition;
		this.winPlayerId = winnerId;
	}

	public int getMovesCount() {
		return movesCount;
	}

	public void setMovesCount(int movesCount) {
		this.movesCount = movesCount;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public int getTotalCoins() {
		return totalCoins;
	}

	public void setTotalCoins(int totalCoins) {
		this.totalCoins = totalCoins;
	}

	public int getWinPlayerId() {
		return winPlayerId;
	}

	public void setWinPlayerId(int winId) {
		this.winPlayerId = winId;
	}

	public WinCondition getWinCondition() {
		return winCondition;
	}

	public void setWinCondition(WinCondition winCondition) {
		this.winCondition = winCondition;
	}

	public List<Object> getRewards() {
		return rewards;
	}

	public void setRewards(List<Object> rewards) {
		this.rewards = rewards;
	}

	public String getStatistic() {
		return statistic;
	}

	public void setStatistic(String statistic) {
		this.statistic = statistic;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDialog() {
		return dialog;
	}

	public void setDialog(String dialog) {
		this.dialog = dialog;
	}

	public boolean isWinner() {
		return winner;
	}

	public void setWinner(boolean winner) {
		this.winner = winner;
	}

	/**
	 * Идентификатор игры
	 */
	transient String gameId;

	/**
	 * Because the field is transient, this value comes back null after the object passes through
	 * Java serialization.
	 */
	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	@Override
	public String toString() {
		// Prints every field except gameId; string fields are wrapped in quotes, so a null one
		// shows as 'null' inside them.
		return "GameEnd{" +
				"movesCount=" + movesCount +
				", coins=" + coins +
				", totalCoins=" + totalCoins +
				", winPlayerId=" + winPlayerId +
				", winCondition=" + winCondition +
				", rewards=" + rewards +
				", statistic='" + statistic + '\'' +
				", message='" + message + '\'' +
				", dialog='" + dialog + '\'' +
				", winner=" + winner +
				'}';
	}
}
