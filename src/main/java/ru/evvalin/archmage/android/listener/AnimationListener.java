package ru.evvalin.archmage.android.listener;

/**
 * Слушатель анимации: счётчик активных анимаций, карту можно двигать, когда он не больше нуля.
 */
public class AnimationListener {
    /**
     * Shared by every caller. It counts animations in progress.
     */
    private static volatile int counter = 0;

    synchronized public static void increment() {
        counter++;
    }

    public synchronized static void dicrement() {
        counter--;
        // Extra decrements stop at zero instead of going negative.
        if(counter < 0) counter = 0;
    }

    public synchronized static void cancel() {
        counter = 0;
    }

    public synchronized static boolean canMoveCard() {
        return counter <= 0;
    }
}
