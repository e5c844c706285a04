package ru.evvalin.archmage.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import ru.evvalin.archmage.model.AchievementItem;
import ru.evvalin.archmage.model.UserLoginRequest;
import ru.evvalin.archmage.model.UserLoginResponse;
import ru.evvalin.archmage.model.avatar.UpdateUserAvatarRequest;
import ru.evvalin.archmage.model.avatar.UpdateUserAvatarResponse;
import ru.evvalin.archmage.model.user.AddCoinsRequest;
import ru.evvalin.archmage.model.user.UpdateNameRequest;
import ru.evvalin.archmage.model.user.UpdateNameResponse;
import ru.evvalin.archmage.model.user.UserProfileResponse;

/**
 * Предоставляет методы доступа к серверным функциям работы с пользователем
 */
public interface UserService {

	/**
	 * Выполняет авторизацию.
	 * @param request запрос
	 * @return результат авторизации
	 */
	@POST("user/login")
	Call<UserLoginResponse> login(@Body UserLoginRequest request);

	/**
	 * Обновляет имя пользователя
	 * @param request запрос
	 * @return результат обновления имени
	 */
	@POST("user/name")
	Call<UpdateNameResponse> updateUserName(@Body UpdateNameRequest request);

	/**
	 * Возвращает профиль пользователя
	 * @param id идентификатор пользователя
	 * @return профиль пользователя
	 */
	@GET("user/profile/{id}")
	Call<UserProfileResponse> getUserProfile(@Path("id") String id);

	/**
	 * Обновляет аватар для профиля пользователя
	 * @param request запрос
	 * @return данные аватара
	 */
	@POST("user/avatar")
	Call<UpdateUserAvatarResponse> updateUserAvatar(@Body UpdateUserAvatarRequest request);

	/**
	 * Возвращает список достижений
	 * @return список достижений
	 */
	@GET("user/achievementsList")
	Call<List<AchievementItem>> achivementsList();

	/**
	 * Добавляет пользователю монеты
	 * @param request запрос
	 * @return ответ сервера
	 */
	@POST("user/addcoins")
	Call<Integer> addCoins(@Body AddCoinsRequest request);
}
