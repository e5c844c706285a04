package ru.evvalin.archmage.service;

/**
 * Предоставляет методы доступа к серверным функциям оплаты. Приложение пока не вызывает ни одного
 * из них.
 */
public interface PaymentService {
}
