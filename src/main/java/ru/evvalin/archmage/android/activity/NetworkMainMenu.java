/*
 * Activity that only inflates the networkmainmenu layout when created; it holds no state and
 * handles no input itself.
 */
package ru.evvalin.archmage.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ru.evvalin.R;

public class NetworkMainMenu extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.networkmainmenu);

    }


}
