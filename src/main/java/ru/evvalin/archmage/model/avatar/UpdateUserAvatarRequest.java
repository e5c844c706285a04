package ru.evvalin.archmage.model.avatar;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Запрос на смену аватара: готовая картинка или своя в Base64
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateUserAvatarRequest implements Serializable {

    /**
     * Адрес готовой картинки или null
     */
    private String path;

    /**
     * Своя картинка (PNG в Base64) или null
     */
    private String data;

    public UpdateUserAvatarRequest() {
    }

    public UpdateUserAvatarRequest(String path, String data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
