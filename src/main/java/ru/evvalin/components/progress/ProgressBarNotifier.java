package ru.evvalin.components.progress;

/**
 * Told by ProgressBarController when the time of the bar has run out.
 */
public interface ProgressBarNotifier {

    void progressEnd();
}
