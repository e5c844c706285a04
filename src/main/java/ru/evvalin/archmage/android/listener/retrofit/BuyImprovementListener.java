/*
 * After a successful improvement purchase, copies the improvements, coins, achievement items and
 * minimum card count from the returned profile into the stored application profile. It then
 * refreshes the player panel and the improvements list and plays the cashier sound. Profile fields
 * not copied keep their stored values.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import android.widget.ListView;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.adapter.ImprovementsAdapter;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.ArchmageUtil;
import ru.evvalin.archmage.android.util.PlayerPanelUtils;
import ru.evvalin.archmage.android.util.SoundUtil;
import ru.evvalin.archmage.model.PlayerProfile;

public class BuyImprovementListener extends BaseListener<PlayerProfile> {
    public BuyImprovementListener(BaseActivity context) {
        super(context);
    }

    @Override
    void processResponse(Call<PlayerProfile> call, Response<PlayerProfile> response) {
        ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
        PlayerProfile profile = response.body();
        PlayerProfile storedProfile = application.getProfile();
        // Fields are copied into the existing stored profile instead of replacing it, so other
        // holders of that object see the update.
        storedProfile.setImprovements(profile.getImprovements());
        storedProfile.setCoins(profile.getCoins());
        storedProfile.setAchievementItems(profile.getAchievementItems());
        storedProfile.setMinCards(profile.getMinCards());
        PlayerPanelUtils.updatePlayerInfo(application, context);
        // The activity's R.id.list must be a ListView backed by an ImprovementsAdapter.
        ImprovementsAdapter adapter = (ImprovementsAdapter) ((ListView) context.findViewById(R.id.list)).getAdapter();
        adapter.setData(profile.getImprovements());
        adapter.notifyDataSetChanged();
        // The cashier sound's raw resource is looked up by name.
        SoundUtil.getInstance(context).play(ArchmageUtil.getRIndex("cashier", "raw", context));
    }
}
