/*
 * Body that carries the new user name to the server. Callers use the one-argument constructor and
 * Jackson uses the empty one, and the name is not checked here.
 */
package ru.evvalin.archmage.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Запрос на смену имени пользователя
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateNameRequest implements Serializable {

    /**
     * Новое имя
     */
    private String name;

    public UpdateNameRequest() {
    }

    public UpdateNameRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
