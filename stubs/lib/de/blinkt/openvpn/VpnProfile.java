package de.blinkt.openvpn;

import java.util.HashSet;
import java.util.UUID;

/** Stand-in for ics-openvpn's VpnProfile (the engine can't be had here): the fields that are set and read. */
public class VpnProfile {
    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public int mServerPort = 1194;
    public boolean mUseUdp = true;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;

    public UUID getUUID() {
        return mUuid;
    }
}
