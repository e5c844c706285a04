package ru.evvalin.archmage.android.activity;

import java.io.Serializable;

import ru.evvalin.archmage.android.listener.ActionMessage;

/**
 * A screen that takes messages from background tasks and receivers on the main thread.
 */
public interface GameMessageHandler {

    /**
     * @param message usually an {@link ActionMessage}
     */
    void postMessage(Object message);

    /**
     * @param message kind of the message
     * @param data    payload that came with it
     */
    void postMessage(ActionMessage message, Serializable data);
}
