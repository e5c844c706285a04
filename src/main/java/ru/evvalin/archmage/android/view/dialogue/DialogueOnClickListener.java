package ru.evvalin.archmage.android.view.dialogue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Click listener of a dialog view that runs every added listener in the order they were added.
 */
public class DialogueOnClickListener implements View.OnClickListener {

    private final List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

    public void add(View.OnClickListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onClick(View v) {
        for (View.OnClickListener listener : new ArrayList<View.OnClickListener>(listeners)) {
            listener.onClick(v);
        }
    }
}
