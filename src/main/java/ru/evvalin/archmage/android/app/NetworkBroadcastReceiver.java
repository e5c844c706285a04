/*
 * Routes broadcast intents that carry a serializable "received" extra to a GameMessageHandler as
 * typed action messages. An intent whose "source" extra equals "http", ignoring case, becomes
 * SERVER_ERROR when its payload is a NetworkException and HTTP_RESPONSE otherwise. Any other
 * source becomes SOCKET_DATA. Intents without "received" are ignored.
 */
package ru.evvalin.archmage.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;

import ru.evvalin.archmage.android.activity.GameMessageHandler;
import ru.evvalin.archmage.android.listener.ActionMessage;
import ru.evvalin.archmage.model.NetworkException;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private String HTTP_SOURCE = "http";

    /**
     * Target for every posted message; only the one-argument constructor sets it.
     */
    private GameMessageHandler handler;

    public NetworkBroadcastReceiver() {
    }

    public NetworkBroadcastReceiver(GameMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("received")) {
            Serializable serializable = intent.getSerializableExtra("received");
            String source = intent.getStringExtra("source");
            // The call is made on the constant, so a missing (null) source returns false and the
            // intent takes the socket branch.
            if (HTTP_SOURCE.equalsIgnoreCase(source)) {
                if (ArchmageApplication.isDebug()) {
                    Log.d(ArchmageApplication.APPLICATION_TAG, "proceed handler " + handler.getClass().getSimpleName() + " with data " + serializable);
                }
                // The instanceof check is false for a null payload, so a null HTTP payload is
                // posted as a normal HTTP_RESPONSE.
                if (serializable instanceof NetworkException) {
                    handler.postMessage(ActionMessage.SERVER_ERROR, serializable);
                } else {
                    handler.postMessage(ActionMessage.HTTP_RESPONSE, serializable);
                }
            } else {
                if (ArchmageApplication.isDebug()) {
                    Log.d(ArchmageApplication.APPLICATION_TAG, "receive for " + handler + " data: " + serializable);
                }
                handler.postMessage(ActionMessage.SOCKET_DATA, serializable);
            }
        }
    }

}
