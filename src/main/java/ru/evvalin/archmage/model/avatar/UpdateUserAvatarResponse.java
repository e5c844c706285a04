/*
 * Jackson-bound holder of the server's reply to an avatar change; unknown JSON properties are
 * ignored, so extra reply fields do not break parsing.
 */
package ru.evvalin.archmage.model.avatar;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Ответ сервера на смену аватара
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateUserAvatarResponse implements Serializable {

    /**
     * Адрес нового аватара
     */
    private String path;

    public UpdateUserAvatarResponse() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
