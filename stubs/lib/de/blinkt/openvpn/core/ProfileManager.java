package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

/** Stand-in for ics-openvpn's ProfileManager: keeps the profile that is being started and the one that is connected. */
public class ProfileManager {
    private static VpnProfile mTemporaryProfile;
    private static VpnProfile mConnectedProfile;

    public static void setTemporaryProfile(Context context, VpnProfile profile) {
        mTemporaryProfile = profile;
    }

    /**
     * Finds only the temporary profile; ics-openvpn's get also searches saved profiles.
     */
    public static VpnProfile get(Context context, String uuid) {
        return mTemporaryProfile != null && mTemporaryProfile.getUUID().toString().equals(uuid) ? mTemporaryProfile : null;
    }

    static void setConnectedVpnProfile(VpnProfile profile) {
        mConnectedProfile = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        mConnectedProfile = null;
    }

    public static VpnProfile getLastConnectedVpn() {
        return mConnectedProfile;
    }
}
