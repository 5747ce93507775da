/*
 * Receives ProxyVPNService's reports: the connection mode and an event name.
 */
package com.rensavio.Services;

public interface IProxyVPNService {
    void onProxyVPNServiceMessage(String message, String event);
}
