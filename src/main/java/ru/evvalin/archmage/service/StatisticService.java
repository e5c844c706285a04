package ru.evvalin.archmage.service;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

import ru.evvalin.archmage.model.statistic.TopPlayer;

/**
 * Предоставляет методы доступа к статистике игроков
 */
public interface StatisticService {

	/**
	 * Возвращает лучших игроков за всё время
	 * @return список игроков
	 */
	@GET("stat/total")
	Call<List<TopPlayer>> total();

	/**
	 * Возвращает лучших игроков за неделю
	 * @return список игроков
	 */
	@GET("stat/week")
	Call<List<TopPlayer>> week();
}
