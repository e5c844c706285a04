/*
 * Keeps the shared websocket alive from this service's worker thread while the app is in use. Each
 * pass checks for network access. It opens the SocketClient singleton if it is not connected, or
 * else sends the profile's user id over the open socket. It then sleeps 4000 ms when connected and
 * 500 ms when not. The loop ends once the lifecycle callbacks report the app in the background for
 * more than 300, and nothing runs if the application instance is null.
 */
package ru.evvalin.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import ru.evvalin.android.socket.SocketClient;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.listener.ArchmageActivityLifecycleCallbacks;
import ru.evvalin.archmage.android.util.AppUtils;

public class SocketService extends IntentService {
	
	private SocketClient socketClient;
	
	private int mxtimeoutConnected = 4000;
	private int mxtimeoutNotConnected = 500;

	public SocketService() {
		super(ArchmageClientApplication.APPLICATION_TAG + "SocketService");
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		Log.i(ArchmageClientApplication.APPLICATION_TAG, "Socket Service started");

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		if (ArchmageClientApplication.getArchmageApplication() == null) return;
		if (socketClient==null) {
			socketClient = SocketClient.getInstance();
		}
		
		do {
			if (AppUtils.isInternetOn(getBaseContext())) {
				if (!socketClient.isConnected()) {
					socketClient.openConnection();
				} else if (ArchmageClientApplication.getArchmageApplication() != null && ArchmageClientApplication.getArchmageApplication().getProfile()!=null) {
					socketClient.send(ArchmageClientApplication.getArchmageApplication().getProfile().getUserId().toString());
				}
			}
			
			try {
				// Connection state is read after the pass, and openConnection sets the flag at
				// once, so a freshly opened socket already gets the 4000 ms wait.
				Thread.sleep(socketClient.isConnected()?mxtimeoutConnected:mxtimeoutNotConnected);
			} catch (InterruptedException e) {
				
			}
			
		} while (!ArchmageActivityLifecycleCallbacks.isInBackgroundMoreThan(300));
		
		Log.i(ArchmageClientApplication.APPLICATION_TAG, "Socket Service stopped");

	}
}
