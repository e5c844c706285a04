/*
 * Runs a polling loop on a background thread. Every 1500 ms it reopens the SocketClient when
 * disconnected, reapplies the current SocketListener and sends the profile's user id, until stop()
 * is called.
 */
package ru.evvalin.android.socket;

import ru.evvalin.archmage.android.app.ArchmageClientApplication;

public class SocketThread implements Runnable{
	private SocketClient socketClient;
	private SocketListener listener;
	/**
	 * Static, so all instances share one thread; start() replaces it only when none is alive, and
	 * otherwise just swaps the listener that the next pass applies.
	 */
	private static Thread inner;
	private volatile boolean stop = false;
	
	public void start(SocketListener listener) {
		if (inner == null || !inner.isAlive()) inner = new Thread(this);
		this.listener = listener;
		stop = false;
		if (!inner.isAlive()) {
			inner.start();
		}
	}

	public void stop() {
		// Checked only at the loop head, so the thread ends after its current sleep.
		stop = true;
	}
	
	public void setSocketListener(SocketListener listener) {
		this.listener = listener;
		if (socketClient==null) socketClient = SocketClient.getInstance();
		SocketClient.setListener(listener);
	}
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		if (socketClient==null) socketClient = SocketClient.getInstance();
		SocketClient.setListener(listener);
		
		while (!stop) {
			if (!socketClient.isConnected()) {
				socketClient.openConnection();
			}
			SocketClient.setListener(listener);
				if (ArchmageClientApplication.getArchmageApplication().getProfile()!=null) {
					socketClient.send(ArchmageClientApplication.getArchmageApplication().getProfile().getUserId().toString());
				}

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				// DO NOTHING
			}
		}
		
	}
}
