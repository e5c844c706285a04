package ru.evvalin.archmage.android.app;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс содержит информацию о запросе отпраленном
 * на сервер.
 */
public class Request implements Serializable, Cloneable {

    /**
     * Values for type; a new request is GET until setType is called.
     */
    public static final int POST = 1;
    public static final int GET = 2;

    private int type = GET;
    private String action;
    private HashMap<String, Object> parameters = new HashMap<String, Object>();
    private int retryCount = 2;
    /**
     * Defaults to true; only the constructors taking a boolean can change it.
     */
    private boolean ignoreInStack = true;
    private boolean noFeeback = false;
    private boolean ignoreError = false;

    public boolean isIgnoreError() {
        return ignoreError;
    }

    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
    }

    public boolean isNoFeeback() {
        return noFeeback;
    }

    /**
     * Конструктор не отслеживает стек на предмет выживание запроса
     */
    public Request() {

    }

    /**
     * Конструктор создания запроса
     *
     * @param ignoreInStack
     */
    public Request(boolean ignoreInStack) {
        this.ignoreInStack = ignoreInStack;
    }

    /**
     * Конструктор создания запроса
     *
     * @param action
     */
    public Request(String action) {
        // this() runs only the field initialisers, so ignoreInStack stays true here.
        this();
        this.action = action;
    }

    /**
     * Конструктор создания запроса
     *
     * @param action        название action'a
     * @param ignoreInStack флаг отслеживания стека
     */
    public Request(String action, boolean ignoreInStack) {
        this(ignoreInStack);
        this.action = action;
    }

    @Override
     public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Request request = (Request) o;

        // id is a static field shared by all requests, so both sides read the same value; equality
        // rests on class and action.
        if (id != request.id) return false;
        if (action != null ? !action.equals(request.action) : request.action != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = action != null ? action.hashCode() : 0;
        result = 31 * result + id;
        return result;
    }

    /**
     * @return название action'а
     */
    public String getAction() {
        return action;
    }

    /**
     * Установка название action'а
     *
     * @param action название
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @return параметры
     */
    public HashMap<String, Object> getParameters()
    {
        // Returns the live map, so changes made through it show up in later toSocketString output.
        return parameters;
    }

    /**
     * Установить параметры
     *
     * @param parameters параметры
     */
    public void setParameters(HashMap<String, Object> parameters)
    {
        this.parameters = parameters;
    }

    /**
     * @return тип запроса (POST/GET)
     */
    public int getType() {
        return type;
    }

    /**
     * Установить тип запроса
     *
     * @param type тип запроса (POST/GET)
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Конвертирует класс в секет строку
     *
     * @return секет строка
     * @throws JSONException
     */
    public String toSocketString() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("action", action);
        // Reads the shared counter directly; unlike getId(), this does not advance it.
        request.put("id", id);
        // A null or empty map leaves the "parameters" key out of the JSON entirely.
        if (parameters != null && parameters.size() > 0) {
            JSONObject parametersObject = new JSONObject();
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                // Null values and values whose toString() is empty are dropped; all others are
                // sent as strings, e.g. Integer 5 becomes "5".
                if(value != null && value.toString().length() != 0) {
                    parametersObject.put(key, value.toString());
                }
            }

            request.put("parameters", parametersObject);
        }
        return request.toString();
    }

    /**
     * Конвертирует класс в строку
     *
     * @return строка
     */
    @Override
    public String toString() {
        return "Request{" +
                "id='" + id + "'" +
                "action='" + action + '\'' +
                ", parameters=" + parameters +
                '}';
    }

    /**
     * @return nобработанный запрос(игнорирую стек запросов)
     */
    public boolean isIgnoreInStack() {
        return ignoreInStack;
    }

    /**
     * @return число ретраев (если запрос не выполнялся)
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Установка числа ретраев (если запрос не выполнялся)
     *
     * @param retryCount число ретраев
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Номер запроса; счётчик общий для всех запросов и увеличивается при каждом вызове getId()
     */
    private static int id = 0;

    public int getId() {
        // Returns the current value and then advances it: with id at 0, two calls give 0 and then
        // 1, for whichever request they are made on. The lock is the class's, as the counter is.
        synchronized (Request.class) {
            return id++;
        }
    }

    public void setId(int id) {
        // Resets the counter for every Request, not only this one.
        Request.id = id;

    }


}
