/*
 * Filters the cards in the activity's gallery grid by the totem stored as the clicked view's tag.
 * The grid may use either an image adapter or a list adapter. Either one is filtered and told that
 * its data changed, so the grid redraws.
 */
package ru.evvalin.archmage.android.listener;

import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.adapter.CardsImageAdapter;
import ru.evvalin.archmage.android.adapter.CardsListAdapter;

public class TotemFilterClickListener implements View.OnClickListener {
    private BaseActivity context;

    public TotemFilterClickListener(BaseActivity context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        String totem = (String) v.getTag();
        // A view with no tag does nothing.
        if (totem != null) {
            GridView gridView = (GridView) context.findViewById(R.id.gallery);
            ListAdapter gridAdapter = gridView.getAdapter();
            if (gridAdapter instanceof CardsImageAdapter) {
                CardsImageAdapter adapter = (CardsImageAdapter) gridAdapter;
                adapter.filter(totem);
                adapter.notifyDataSetChanged();
            } else {
                // Any adapter that is not a CardsImageAdapter is cast to CardsListAdapter; another
                // adapter type would throw ClassCastException here.
                CardsListAdapter adapter = (CardsListAdapter) gridAdapter;
                adapter.filter(totem);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
