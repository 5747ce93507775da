package de.blinkt.openvpn.core;

/** Stand-in for ics-openvpn's ConnectionStatus: the levels that the stand-in engine reports. */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED
}
