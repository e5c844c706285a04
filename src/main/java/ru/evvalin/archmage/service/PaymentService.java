package ru.evvalin.archmage.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import ru.evvalin.archmage.android.util.billing.Purchase;

/**
 * Предоставляет методы доступа к серверным функциям оплаты.
 */
public interface PaymentService {

	/**
	 * Зачисляет монеты оплаченной покупки.
	 * @param purchase покупка
	 * @return число зачисленных монет
	 */
	@POST("user/market")
	Call<Integer> buyCoins(@Body Purchase purchase);
}
