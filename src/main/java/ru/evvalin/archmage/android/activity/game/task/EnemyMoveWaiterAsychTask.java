package ru.evvalin.archmage.android.activity.game.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import ru.evvalin.archmage.android.activity.game.NetworkController;
import ru.evvalin.archmage.android.app.ArchmageApplication;

/**
 * Waits while the enemy is to move: until the socket has announced a new move of this game
 * ("nm.gameId.moveId" in NetworkController.socketMessages) or the poll interval has passed. Then
 * the controller asks the server for the enemy move. A cancelled task asks nothing.
 */
public class EnemyMoveWaiterAsychTask extends AsyncTask<Integer, Void, Boolean> {

    /**
     * Longest wait before the server is asked anyway, in milliseconds.
     */
    private static final long POLL_INTERVAL = 5000;
    private static final long STEP = 100;

    private final Activity activity;
    private final NetworkController controller;

    public EnemyMoveWaiterAsychTask(Activity activity, NetworkController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        final String prefix = "nm." + controller.getNetworkGame().getGameId() + ".";
        final long end = System.currentTimeMillis() + POLL_INTERVAL;
        try {
            while (!isCancelled() && System.currentTimeMillis() < end) {
                for (String message : new ArrayList<String>(NetworkController.socketMessages)) {
                    if (message != null && message.startsWith(prefix)) {
                        return Boolean.TRUE;
                    }
                }
                Thread.sleep(STEP);
            }
        } catch (InterruptedException e) {
            Log.d(ArchmageApplication.APPLICATION_TAG, "enemy move waiter interrupted");
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean announced) {
        Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > move announced: " + announced);
        if (!activity.isFinishing()) {
            controller.requestEnemyMove(controller.getDeckController(), 0);
        }
    }
}
