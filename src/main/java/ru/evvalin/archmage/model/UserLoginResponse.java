/*
 * Filled by Jackson from the login answer. Unknown properties are skipped, and the nested
 * PlayerProfile and GameInfo beans are read by the same rule.
 */
package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * Ответ сервера на авторизацию: профиль, открытые игры и токен
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLoginResponse implements Serializable {

    /**
     * Профиль пользователя
     */
    private PlayerProfile profile;

    /**
     * Открытые игры
     */
    private List<GameInfo> games;

    /**
     * Токен для заголовка Authorization
     */
    private String token;

    /**
     * Количество непрочитанных сообщений
     */
    private long unreadCount;

    /**
     * Минимальное количество побед соперника для входа в игру
     */
    private int minimum;

    /**
     * No-argument constructor for Jackson.
     */
    public UserLoginResponse() {
    }

    public PlayerProfile getProfile() {
        return profile;
    }

    public void setProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    /**
     * The list is kept as received and is null when absent.
     */
    public List<GameInfo> getGames() {
        return games;
    }

    public void setGames(List<GameInfo> games) {
        this.games = games;
    }

    /**
     * The token is stored as received; the bean adds no header prefix.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * These fields are primitives, so unreadCount and minimum read as 0 when the server omits
     * them.
     */
    public long getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }
}
