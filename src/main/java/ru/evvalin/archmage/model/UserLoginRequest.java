/*
 * Jackson bean sent to the server to log in. One constructor fills all seven fields at once, and
 * the setters let Jackson read it back.
 */
package ru.evvalin.archmage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Запрос авторизации пользователя на сервере
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLoginRequest implements Serializable {

    /**
     * Электронная почта пользователя
     */
    private String email;

    /**
     * Пароль
     */
    private String password;

    /**
     * Новый пароль
     */
    private String newPassword;

    /**
     * Идентификатор аккаунта
     */
    private String accountId;

    /**
     * Уникальный идентификатор устройства
     */
    private String uid;

    /**
     * Язык устройства
     */
    private String locale;

    /**
     * Сведения об устройстве и приложении
     */
    private HashMap<String, Object> systemInfo;

    /**
     * No-argument constructor for Jackson.
     */
    public UserLoginRequest() {
    }

    /**
     * The arguments follow the field order and are stored unchecked, so null is accepted for each;
     * the map is kept as given, not copied.
     */
    public UserLoginRequest(String email, String password, String newPassword, String accountId, String uid, String locale, HashMap<String, Object> systemInfo) {
        this.email = email;
        this.password = password;
        this.newPassword = newPassword;
        this.accountId = accountId;
        this.uid = uid;
        this.locale = locale;
        this.systemInfo = systemInfo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * This is paired with getPassword only by carrying both values; the bean checks nothing
     * between them.
     */
    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * The values are plain Objects, so they must be types Jackson can write. The map is returned
     * as held, so changes made after building the request show in it.
     */
    public HashMap<String, Object> getSystemInfo() {
        return systemInfo;
    }

    public void setSystemInfo(HashMap<String, Object> systemInfo) {
        this.systemInfo = systemInfo;
    }
}
