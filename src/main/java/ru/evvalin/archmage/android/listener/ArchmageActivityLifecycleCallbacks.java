/*
 * Tracks whether any activity of the app is in the foreground and when the app last went to the
 * background. A resume increments a counter and a pause decrements it. When the count falls to
 * zero the pause time is stored in a static field, and creating, starting or resuming any activity
 * clears it again. isInBackgroundMoreThan compares that time with the clock.
 */
package ru.evvalin.archmage.android.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ArchmageActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private int numResumed;
    /**
     * Static so it can be queried without an instance; 0 means the app is not in the background.
     */
    private static long movedToBackTime;

    public static boolean isInBackgroundMoreThan(int minutes) {
        // Example: paused at T and asked at T+301000 ms with minutes 5, the limit is 300000 ms, so
        // the result is true.
        return movedToBackTime > 0 && System.currentTimeMillis() - movedToBackTime > minutes * 60 * 1000;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        movedToBackTime = 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        movedToBackTime = 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        numResumed++;
        movedToBackTime = 0;
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        // When one activity hands over to another, the first pause can reach zero and store a
        // time, and the next resume clears it again.
        numResumed--;

        if (numResumed == 0) {
            movedToBackTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
