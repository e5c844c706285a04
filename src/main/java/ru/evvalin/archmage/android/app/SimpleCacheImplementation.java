package ru.evvalin.archmage.android.app;

import java.util.Date;
import java.util.HashMap;

/**
 * Класс соддержит в себе все данные кэша.
 */
public class SimpleCacheImplementation {
    /**
     * Мапа времени истечения кэша
     */
    private HashMap<String, Date> cacheDate = new HashMap<String, Date>();
    /**
     * Мапа самого кэширования
     */
    private HashMap<String, Object> cacheData = new HashMap<String, Object>();

    /**
     * Добавление в кэш данных
     *
     * @param key   ключ - определяет экшен
     * @param data  данные с сервера
     * @param delay время жизни в секундах
     */
    public synchronized void storeInCache(String key, Object data, int delay) {
        // With delay 0 or less no expiry is stored, and getObject returns null for keys without
        // one. Storing again with delay 0 keeps any earlier expiry. delay * 1000 is int arithmetic
        // and wraps above 2147483 seconds.
        if (delay > 0) {
            cacheDate.put(key, new Date(System.currentTimeMillis() + delay * 1000));
        }
        cacheData.put(key, data);
    }

    /**
     * @param key ключ - определяет экшен
     * @return обьект самого кэша
     */
    public synchronized Object getObject(String key) {
        if (cacheData.containsKey(key) && cacheDate.containsKey(key)) {
            // Expired entries are removed only when they are read.
            if (cacheDate.get(key).before(new Date())) {
                cacheDate.remove(key);
                cacheData.remove(key);
                return null;
            } else {
                return cacheData.get(key);
            }
        } else return null;
    }


    /**
     * Очистка кэша
     */
    public synchronized void clear() {
        cacheDate.clear();
        cacheData.clear();
    }
}
