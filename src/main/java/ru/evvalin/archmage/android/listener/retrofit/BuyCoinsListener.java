/*
 * Turns a Retrofit reply holding a coin count into a Purchase and hands it to the context's coin
 * UI update.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.util.billing.Purchase;

public class BuyCoinsListener<T> extends BaseListener<Integer> {
    public BuyCoinsListener(final BaseActivity activity) {
        super(activity);
    }

    @Override
    void processResponse(Call<Integer> call, Response<Integer> response) {
        Integer body = response.body();
        // A null, zero or negative count leaves the UI untouched.
        if (body != null && body > 0) {
            Purchase purchase = new Purchase();
            // A body of 100 gives the SKU "coins100".
            purchase.setSku("coins" + body);
            context.updateUIForCoins(purchase);
        }
    }
}
