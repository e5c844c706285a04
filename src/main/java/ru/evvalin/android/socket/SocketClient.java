/*
 * Holds one process-wide OkHttp websocket and its connection flag. openConnection closes any
 * previous socket and opens a new one wired to a SocketClientListener, which clears the flag on
 * closing or failure so polling loops reopen it. isConnected needs both the flag and a socket.
 * Incoming text comes back through the listener to onMessage, which posts it to the registered
 * SocketListener, and each message is acknowledged with sendAck.
 */
package ru.evvalin.android.socket;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;

public class SocketClient {

	private SocketListener socketListener;
	private static final String ACK = "ack.";
	private static SocketClient socketClient;
	private boolean connected = true;
	private WebSocket webSocket;
	/**
	 * In OkHttp a read timeout of 0 means no timeout, so an idle socket is kept open; connects
	 * give up after 1000 ms.
	 */
	private OkHttpClient client = new OkHttpClient.Builder()
			.readTimeout(0,  TimeUnit.MILLISECONDS)
			.connectTimeout(1000,  TimeUnit.MILLISECONDS)
			.retryOnConnectionFailure(true)
			.build();
	private	Request request = new Request.Builder().url(ArchmageApplication.getArchmageApplication().getProperty("client.websocket")).build();
	/**
	 * Built with the Looper of the thread that first calls getInstance, so SocketListener
	 * callbacks run on that thread.
	 */
	private Handler handler = new Handler();

	private SocketClientListener socketClientListener = new SocketClientListener(this);

	protected void sendAck(String body){
		
		if (this.webSocket!=null) {
			// OkHttp returns false when the message cannot be enqueued, for example once the
			// socket is closing; the socket is then closed with normal code 1000.
			if (body!=null && !this.webSocket.send(ACK + body)) {
				webSocket.close(1000, "no response");
			}
		}

	}

	public void send(String body) {
		if (this.webSocket!=null) {
			if (body != null && !this.webSocket.send(body)) {
				webSocket.close(1000, "no response");
			}
		}
	}
	
	public void openConnection () {
		Log.d(ArchmageApplication.APPLICATION_TAG, "socket open to " + ArchmageApplication.getArchmageApplication().getProperty("client.websocket"));
		if (webSocket!=null) webSocket.close(1000, "closed");
		webSocket = client.newWebSocket(request, socketClientListener);
		// Set before the handshake finishes, so callers treat the socket as up until the listener
		// reports closing or failure.
		connected = true; 
	}

	private SocketClient(){
	}
	public static synchronized SocketClient getInstance() {
		if (socketClient==null) socketClient = new SocketClient();
		return socketClient;
	}
	public static synchronized void setListener(SocketListener listener) {
		SocketClient.getInstance().socketListener = listener;
	}

	public void onMessage(final String text) {
		if (socketListener!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(ArchmageClientApplication.APPLICATION_TAG, "delivery message to " + socketListener.getClass().getSimpleName());
					SocketClient.this.socketListener.onMessage(text);
				}
			});
		}
	}

	public boolean isConnected() {
		return connected && webSocket!=null;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

}
