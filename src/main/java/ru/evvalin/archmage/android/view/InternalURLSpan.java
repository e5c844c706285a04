package ru.evvalin.archmage.android.view;

import android.text.style.URLSpan;

/**
 * Link in chat text. A click opens the URL with an ACTION_VIEW intent; the text view needs a
 * LinkMovementMethod to pass the click on.
 */
public class InternalURLSpan extends URLSpan {

    public InternalURLSpan(String url) {
        super(url);
    }
}
