package ru.evvalin.archmage.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.message.Message;

/**
 * Retrofit interface; paths resolve against the base URL of the Retrofit instance. Each method
 * returns a Call that does nothing until executed or enqueued. When offset is null, Retrofit
 * leaves out the "before" parameter.
 */
public interface MessageService {
	/**
	 * Получает и возвращает сообщения.
	 * @param offset идентификатор сообщения, до которого выбираются сообщения
	 * @return список сообщений
	 */
	@GET("text")
	Call<List<Message>> getMessages(@Query("before") Integer offset);

	/**
	 * Возвращает список игроков для приватного диалога
	 * @return список игроков
	 */
	@GET("text/privatePlayers")
	Call<List<PlayerInfo>> getPrivatePlayers();

	/**
	 * Возвращает сообщения приватного диалога с игроком.
	 * @param playerId игрок, диалог с которым надо получить
	 * @return список сообщений
	 */
	@GET("text/private/{playerId}")
	Call<List<Message>> getPrivateMessages(@Path("playerId") Integer playerId);

	/**
	 * Возвращает сообщение по его идентификатору
	 * @param id идентификатор сообщения
	 * @return найденное сообщение
	 */
	@GET("text/{id}")
	Call<Message> getMessage(@Path("id") int id);

	/**
	 * Отправляет сообщение.
	 * @param msg сообщение
	 * @return отправленное сообщение
	 */
	@POST("text")
	Call<Message> send(@Body Message msg);
}
