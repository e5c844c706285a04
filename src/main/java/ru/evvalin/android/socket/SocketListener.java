package ru.evvalin.android.socket;

/**
 * Receives the text messages that arrive on the websocket. SocketClient hands each message to the
 * listener set last with SocketClient.setListener.
 */
public interface SocketListener {

	void onMessage(String message);
}
