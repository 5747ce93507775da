package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for OpenConnect's ProfileManager: creates profiles and finds them by UUID. */
public class ProfileManager {
    /**
     * Memory only in this stub; OpenConnect's ProfileManager persists profiles across restarts.
     */
    private static final Map<String, VpnProfile> mProfiles = new ConcurrentHashMap<>();

    public static VpnProfile create(String hostname) {
        VpnProfile profile = new VpnProfile(hostname);
        mProfiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return uuid == null ? null : mProfiles.get(uuid);
    }
}
