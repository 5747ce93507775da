package com.rensavio.Services;

import android.content.Context;
import android.os.Bundle;

import com.rensavio.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.UUID;

import org.strongswan.android.data.VpnProfileDataSource;

public class Strongswan {
    // The profile Bundle that VpnStateService.connect takes: an IKEv2 EAP login to the gateway
    public static Bundle createProfile(Context context, String username, String password, String gateway) {
        Bundle profile = new Bundle();
        profile.putString(VpnProfileDataSource.KEY_UUID, UUID.randomUUID().toString());
        profile.putString(VpnProfileDataSource.KEY_NAME, gateway);
        profile.putString(VpnProfileDataSource.KEY_GATEWAY, gateway);
        profile.putString(VpnProfileDataSource.KEY_VPN_TYPE, "ikev2-eap");
        profile.putString(VpnProfileDataSource.KEY_USERNAME, username);
        profile.putString(VpnProfileDataSource.KEY_PASSWORD, password);
        // The checked apps go through the VPN; an empty list lets all apps through
        profile.putStringArrayList(VpnProfileDataSource.KEY_SELECTED_APPS_LIST, new ArrayList<>(SharedPreferenceHelper.getAllowedApps(context)));
        return profile;
    }
}
