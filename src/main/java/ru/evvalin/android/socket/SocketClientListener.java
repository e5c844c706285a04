/*
 * Receives OkHttp websocket events for the SocketClient singleton and keeps its connection flag in
 * step. Opening sets the flag; closing or failure clears it so the next polling pass reopens the
 * socket. On open, the profile's user id is sent when a profile exists. Each text message is
 * forwarded for delivery, acknowledged, and appended to a static history shared by all instances;
 * binary messages are only logged.
 */
package ru.evvalin.android.socket;

import android.util.Log;

import java.util.LinkedList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;

public class SocketClientListener extends WebSocketListener {

    private static LinkedList<String> lastMessages = new LinkedList<>();

    private SocketClient socketClient;

    SocketClientListener(SocketClient socketClient) {
        this.socketClient = socketClient;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socketClient.setConnected(true);
        if (ArchmageClientApplication.getArchmageApplication().getProfile() != null) {
            Log.d(ArchmageApplication.APPLICATION_TAG, "socket open connection");
            webSocket.send(ArchmageClientApplication.getArchmageApplication().getProfile().getUserId().toString());
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Trims before appending, so the history peaks at 501 entries: at 501 one is dropped and
        // one added, while at 500 nothing is dropped.
        if (lastMessages.size() > 500) {
            lastMessages.removeFirst();
        }
        Log.d(ArchmageApplication.APPLICATION_TAG, "socket message: " + text.trim());
        // Delivery is only posted to the client's handler here, so sending the ack does not wait
        // for the SocketListener to run.
        socketClient.onMessage(text);
        socketClient.sendAck(text);
        lastMessages.addLast(text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "socket onMessage bytes");
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "socket closing " + reason);
        socketClient.setConnected(false);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (t != null && t.getMessage() != null) {
            Log.d(ArchmageClientApplication.APPLICATION_TAG, "socket " + t.getMessage());
        } else {
            Log.d(ArchmageClientApplication.APPLICATION_TAG, "socket general error");
        }
        socketClient.setConnected(false);
    }

    public static LinkedList<String> getLastMessages() {
        return lastMessages;
    }
}
