package ru.evvalin.archmage.service;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

import ru.evvalin.archmage.model.PlayerProfile;

/**
 * Предоставляет методы доступа к серверным функциям работы с улучшениями
 */
public interface ImprovementService {

	/**
	 * Покупает улучшение.
	 * @param id идентификатор улучшения
	 * @return профиль пользователя после покупки
	 */
	@POST("improvement/buy/{id}")
	Call<PlayerProfile> buy(@Path("id") int id);

	/**
	 * Делает улучшение активным.
	 * @param id идентификатор улучшения
	 * @return профиль пользователя
	 */
	@POST("improvement/activate/{id}")
	Call<PlayerProfile> activate(@Path("id") int id);
}
