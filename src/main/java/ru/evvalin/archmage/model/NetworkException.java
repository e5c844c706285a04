package ru.evvalin.archmage.model;

/**
 * Ошибка работы с сервером
 */
public class NetworkException extends Exception {
}
