/*
 * Plain holder keeping one instance of each Retrofit-built server interface, so callers reach
 * user, game, card, improvement, message, statistic and payment calls through a single object.
 * Nothing is created here: every field starts null and is set from outside, so the matching setter
 * must run before a getter is used, or that getter returns null. There is no synchronization, so
 * setting on one thread and reading on another depends on ordering arranged outside this class.
 */
package ru.evvalin.archmage.service;

/**
 * Хранит созданные Retrofit сервисы сервера
 */
public class ServiceHandler {
	private UserService userService;
	private GamesService gamesService;
	private CardsService cardsService;
	private ImprovementService improvementService;
	private MessageService messageService;
	private StatisticService statisticService;
	private PaymentService paymentService;

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public GamesService getGamesService() {
		return gamesService;
	}

	public void setGamesService(GamesService gamesService) {
		this.gamesService = gamesService;
	}

	public CardsService getCardsService() {
		return cardsService;
	}

	public void setCardsService(CardsService cardsService) {
		this.cardsService = cardsService;
	}

	public ImprovementService getImprovementService() {
		return improvementService;
	}

	public void setImprovementService(ImprovementService improvementService) {
		this.improvementService = improvementService;
	}

	public MessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
	}

	public StatisticService getStatisticService() {
		return statisticService;
	}

	public void setStatisticService(StatisticService statisticService) {
		this.statisticService = statisticService;
	}

	public PaymentService getPaymentService() {
		return paymentService;
	}

	public void setPaymentService(PaymentService paymentService) {
		this.paymentService = paymentService;
	}
}
