package ru.evvalin.archmage.android.app;

import java.io.Serializable;

/**
 * Класс содержит информацию об ответе полученом с сервера
 */
public class Response implements Serializable {
    /**
     * There are no setters, so all fields are fixed at construction.
     */
    private String action;
    /**
     * Kept as the raw string from the server; this class does no parsing.
     */
    private String response;
    private Object request;

    /**
     * Конструктор
     *
     * @param action   название action'а
     * @param response ответ в секет строку
     * @param request  Обьект запроса пришедшего с сервера
     */
    public Response(String action, String response, Object request) {
        this(action, response);
        // Stored as given with no type check; toString prints it through its own toString().
        this.request = request;
    }

    /**
     * Конструктор
     *
     * @param action   название action'а
     * @param response ответ в секет строку
     */
    public Response(String action, String response) {
        // This form leaves request null.
        this.action = action;
        this.response = response;
    }

    /**
     * @return название action'а
     */
    public String getAction() {
        return action;
    }

    /**
     * @return ответ в строковом виде
     */
    public String getResponse() {
        return response;
    }

    /**
     * @return Обьект запроса пришедшего с сервера
     */
    public Object getRequest() {
        return request;
    }

    /**
     * Конвертирует класс в строку
     *
     * @return строка
     */
    @Override
    public String toString() {
        return "Response{" +
                "action='" + action + '\'' +
                ", response='" + response + '\'' +
                ", request=" + request +
                '}';
    }
}
