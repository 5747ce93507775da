package app.openconnect;

import java.util.UUID;

/** Stand-in for OpenConnect's VpnProfile (the engine can't be had here): a server and its UUID. */
public class VpnProfile {
    private final UUID mUuid = UUID.randomUUID();
    public final String mServerName;

    public VpnProfile(String serverName) {
        mServerName = serverName;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
