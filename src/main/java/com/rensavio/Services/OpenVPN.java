package com.rensavio.Services;

import android.content.Context;

import com.rensavio.SharedPreferenceHelper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.util.HashSet;

public class OpenVPN {
    // Names the profile and starts it in the OpenVPN service
    public static void Connect(Context context, String name, VpnProfile profile) {
        profile.mName = name;
        // The checked apps go through the VPN; with none checked, none is left out
        profile.mAllowedAppsVpn = new HashSet<>(SharedPreferenceHelper.getAllowedApps(context));
        profile.mAllowedAppsVpnAreDisallowed = profile.mAllowedAppsVpn.isEmpty();
        ProfileManager.setTemporaryProfile(context, profile);
        VPNLaunchHelper.startOpenVpn(profile, context);
    }
}
