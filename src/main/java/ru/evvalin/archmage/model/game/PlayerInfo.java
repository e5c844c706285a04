package ru.evvalin.archmage.model.game;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.evvalin.archmage.model.PlayerCard;

/**
 * Состояние игрока в игре: замок, стена, ресурсы и карты
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerInfo implements Serializable, Cloneable {

	/**
	 * Идентификатор игрока
	 */
	private Integer id;

	/**
	 * Имя игрока
	 */
	private String name;

	/**
	 * Картинка игрока (адрес для Picasso)
	 */
	private String img;

	/**
	 * Количество побед
	 */
	private int wins;

	/**
	 * Количество игр
	 */
	private Integer games;

	/**
	 * Количество непрочитанных сообщений
	 */
	private int messages;

	/**
	 * Высота замка
	 */
	private Integer tower;

	/**
	 * Высота стены
	 */
	private Integer wall;

	/**
	 * Максимальная высота замка
	 */
	private int maxTower;

	/**
	 * Максимальная высота стены
	 */
	private int maxWall;

	/**
	 * Вид замка (archmage, barraks, assasin, fortress, ...)
	 */
	private String towerName;

	/**
	 * Вид стены
	 */
	private String wallName;

	/**
	 * Ресурсы игрока, по одному каждого типа
	 */
	private List<GameResource> resources;

	/**
	 * Карты на руках
	 */
	private List<PlayerCard> cards;

	/**
	 * Колода, из которой берутся карты
	 */
	private List<Integer> available;

	public PlayerInfo() {
	}

	/**
	 * The resource of the given type, or null when the player has none of it.
	 */
	public GameResource getResource(GameResourceType type) {
		if (resources == null) {
			return null;
		}
		for (GameResource resource : resources) {
			if (resource.getType() == type) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * A deep copy: resources, cards and available are new lists of copies, so playing a card on
	 * the clone leaves this player untouched.
	 */
	@Override
	public PlayerInfo clone() {
		PlayerInfo clone;
		try {
			clone = (PlayerInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		if (resources != null) {
			clone.resources = new ArrayList<GameResource>();
			for (GameResource resource : resources) {
				clone.resources.add(resource.clone());
			}
		}
		if (cards != null) {
			clone.cards = new ArrayList<PlayerCard>();
			for (PlayerCard card : cards) {
				try {
					clone.cards.add(card.clone());
				} catch (CloneNotSupportedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		if (available != null) {
			clone.available = new ArrayList<Integer>(available);
		}
		return clone;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getWins() {
		return wins;
	}

	public void setWins(int wins) {
		this.wins = wins;
	}

	public Integer getGames() {
		return games;
	}

	public void setGames(Integer games) {
		this.games = games;
	}

	public int getMessages() {
		return messages;
	}

	public void setMessages(int messages) {
		this.messages = messages;
	}

	public Integer getTower() {
		return tower;
	}

	public void setTower(Integer tower) {
		this.tower = tower;
	}

	public Integer getWall() {
		return wall;
	}

	public void setWall(Integer wall) {
		this.wall = wall;
	}

	public int getMaxTower() {
		return maxTower;
	}

	public void setMaxTower(int maxTower) {
		this.maxTower = maxTower;
	}

	public int getMaxWall() {
		return maxWall;
	}

	public void setMaxWall(int maxWall) {
		this.maxWall = maxWall;
	}

	public String getTowerName() {
		return towerName;
	}

	public void setTowerName(String towerName) {
		this.towerName = towerName;
	}

	public String getWallName() {
		return wallName;
	}

	public void setWallName(String wallName) {
		this.wallName = wallName;
	}

	public List<GameResource> getResources() {
		return resources;
	}

	public void setResources(List<GameResource> resources) {
		this.resources = resources;
	}

	public List<PlayerCard> getCards() {
		return cards;
	}

	public void setCards(List<PlayerCard> cards) {
		this.cards = cards;
	}

	public List<Integer> getAvailable() {
		return available;
	}

	public void setAvailable(List<Integer> available) {
		this.available = available;
	}

	@Override
	public String toString() {
		return "PlayerInfo{" +
				"id=" + id +
				", name='" + name + '\'' +
				", tower=" + tower +
				", wall=" + wall +
				", maxTower=" + maxTower +
				", maxWall=" + maxWall +
				", towerName='" + towerName + '\'' +
				", wallName='" + wallName + '\'' +
				", resources=" + resources +
				", cards=" + cards +
				'}';
	}
}
