package ru.evvalin.archmage.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import ru.evvalin.archmage.model.CreateGameRequest;
import ru.evvalin.archmage.model.GameInfo;
import ru.evvalin.archmage.model.game.GameLeaveResponse;
import ru.evvalin.archmage.model.game.OpenGameRequest;
import ru.evvalin.archmage.model.game.OpenGameResponse;
import ru.evvalin.archmage.model.game.PlayerMove;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

/**
 * Предоставляет методы доступа к серверным функциям работы с играми
 */
public interface GamesService {

	/**
	 * Создаёт новую игру.
	 * @param request запрос
	 * @return созданная игра
	 */
	@POST("games/create")
	Call<GameInfo> create(@Body CreateGameRequest request);

	/**
	 * Присоединяется к игре.
	 * @param request запрос
	 * @return состояние открытой игры
	 */
	@POST("games/open")
	Call<OpenGameResponse> open(@Body OpenGameRequest request);

	/**
	 * Возвращает информацию об игре
	 * @param gameId идентификатор игры
	 * @return информация об игре
	 */
	@GET("games/info/{gameId}")
	Call<GameInfo> getGameInfo(@Path("gameId") String gameId);

	/**
	 * Покидает все игры пользователя.
	 * @return ответ сервера
	 */
	@POST("game/leave")
	Call<Void> leaveAll();

	/**
	 * Покидает игру.
	 * @param gameId идентификатор игры
	 * @return результат выхода из игры
	 */
	@POST("game/leave/{gameId}")
	Call<GameLeaveResponse> leave(@Path("gameId") String gameId);

	/**
	 * Выполняет ход.
	 * @param move ход
	 * @return результат хода
	 */
	@POST("game/move")
	Call<PlayerMoveResponse> move(@Body PlayerMove move);

	/**
	 * Возвращает ход игры.
	 * @param gameId идентификатор игры
	 * @param moveId номер хода
	 * @return последний ход игры
	 */
	@GET("game/move/{gameId}/{moveId}")
	Call<PlayerMoveResponse> move(@Path("gameId") String gameId, @Path("moveId") int moveId);
}
