/*
 * Chat message read from JSON, meant for the general chat or for one recipient depending on
 * recipientId. Identity rests on the server id alone, because equals and hashCode look only at id.
 * Two fetches of the same message therefore compare equal and collapse in a HashSet even when
 * their text or time differ. The other fields are plain Jackson-set properties, and unknown ones
 * are ignored.
 */
package ru.evvalin.archmage.model.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Сообщение чата: общего или личного
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Serializable {

    /**
     * Идентификатор сообщения
     */
    private Integer id;

    /**
     * Отправитель
     */
    private Integer userId;

    /**
     * Получатель личного сообщения; null - общий чат
     */
    private Integer recipientId;

    /**
     * Имя отправителя
     */
    private String title;

    /**
     * Текст сообщения
     */
    private String message;

    /**
     * Картинка отправителя
     */
    private String image;

    /**
     * Время отправки
     */
    private Date lastModify;

    public Message() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Date getLastModify() {
        return lastModify;
    }

    /**
     * The Date is stored by reference, so later changes to the passed object change this message's
     * time too.
     */
    public void setLastModify(Date lastModify) {
        this.lastModify = lastModify;
    }

    /**
     * Messages are equal and hash by id only, so a message fetched twice is kept once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Message.
        if (o == null || getClass() != o.getClass()) return false;
        Message that = (Message) o;
        // Objects.equals treats two null ids as equal, so messages that have no id yet all compare
        // equal to each other.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the single id keeps hashCode consistent with equals, and every message
        // with a null id gets the same hash.
        return Objects.hash(id);
    }
}
