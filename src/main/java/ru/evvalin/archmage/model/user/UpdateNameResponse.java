/*
 * Server reply to a name change, holding the name as it stands after the change; Jackson fills it
 * and ignores unknown fields.
 */
package ru.evvalin.archmage.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Ответ сервера на смену имени
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateNameResponse implements Serializable {

    /**
     * Имя пользователя после смены
     */
    private String name;

    public UpdateNameResponse() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
