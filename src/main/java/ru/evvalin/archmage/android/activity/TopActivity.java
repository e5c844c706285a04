/*
 * Shows the leaderboard, either all-time ("total") or weekly. The choice is remembered in the
 * "top.active" application property, so reopening the screen shows the last one chosen. Both the
 * startup load and the total/week buttons send a statistics request with this activity as the
 * callback. onResponse fills the list, and tapping a row opens that player's profile.
 */
package ru.evvalin.archmage.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.archmage.android.adapter.TopItemAdapter;
import ru.evvalin.archmage.model.statistic.TopPlayer;

public class TopActivity extends NetBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Created anew for each list response, so switching between total and week replaces the whole
     * list.
     */
    private TopItemAdapter adapter;

    @SuppressWarnings("unchecked")
    @Override
    protected void activityOnCreate() {
        setContentView(R.layout.top);
        Call call = null;
        // Only the stored value "total" selects the all-time list. The default "top", "week" and
        // any other value load the weekly list.
        if (application.getProperty("top.active", "top").equals("total")) {
            call = application.getServiceHandler().getStatisticService().total();
        } else {
            call = application.getServiceHandler().getStatisticService().week();
        }
        showProgressDialog();
        call.enqueue(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(Call call, Response response) {
        hideProgressDialog();
        // Only a list body from the total or week statistics path is shown here. Other responses
        // are passed to the superclass.
        if (response.body() instanceof List && (call.request().url().encodedPath().contains("stat/total")
                || call.request().url().encodedPath().contains("stat/week"))) {
            List<TopPlayer> data = (List<TopPlayer>) response.body();
            adapter = new TopItemAdapter(this, data);
            ListView lv = ((ListView) this.findViewById(R.id.topPlayers));
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(this);
        } else {
            super.onResponse(call, response);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        // The player's id is passed as a string extra named "id".
        intent.putExtra("id", ((TopPlayer) parent.getAdapter().getItem(position)).getId().toString());
        startActivity(intent);
    }

    public void total(View v) {
        Call call = application.getServiceHandler().getStatisticService().total();
        showProgressDialog();
        call.enqueue(this);
        // The choice is saved as soon as the request is sent, before any response, so the next
        // launch opens this list even if the request fails.
        application.setProperty("top.active", "total");
    }

    public void week(View v) {
        Call call = application.getServiceHandler().getStatisticService().week();
        showProgressDialog();
        call.enqueue(this);
        application.setProperty("top.active", "week");
    }


}
