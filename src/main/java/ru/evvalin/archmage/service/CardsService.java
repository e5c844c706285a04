package ru.evvalin.archmage.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import ru.evvalin.archmage.model.CardInfo;

/**
 * Предоставляет методы доступа к серверным функциям работы с картами игрока
 */
public interface CardsService {

	/**
	 * Выбирает карту в колоду или убирает её из колоды.
	 * @param card карта с новым признаком выбора
	 * @return карта игрока
	 */
	@POST("cards/toggle")
	Call<CardInfo> toggle(@Body CardInfo card);

	/**
	 * Покупает карту.
	 * @param card покупаемая карта
	 * @return карта игрока
	 */
	@POST("cards/buy")
	Call<CardInfo> buyCard(@Body CardInfo card);
}
