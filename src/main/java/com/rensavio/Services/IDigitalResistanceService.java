/*
 * Listener taking a message string and an event string.
 */
package com.rensavio.Services;

public interface IDigitalResistanceService {
    void onResistanceServiceMessage(String message, String event);
}
