package org.strongswan.android.data;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

/** Stand-in for strongSwan's VpnProfile: what a profile Bundle holds, kept as handed. */
public class VpnProfile {
    private final UUID mUUID;
    public final String mName, mGateway, mVpnType, mUsername, mPassword;
    /** the apps that go through the VPN; empty: all apps */
    public final ArrayList<String> mSelectedApps;

    public VpnProfile(Bundle bundle) {
        String uuid = bundle.getString(VpnProfileDataSource.KEY_UUID);
        mUUID = uuid == null ? UUID.randomUUID() : UUID.fromString(uuid);
        mName = bundle.getString(VpnProfileDataSource.KEY_NAME);
        mGateway = bundle.getString(VpnProfileDataSource.KEY_GATEWAY);
        mVpnType = bundle.getString(VpnProfileDataSource.KEY_VPN_TYPE);
        mUsername = bundle.getString(VpnProfileDataSource.KEY_USERNAME);
        mPassword = bundle.getString(VpnProfileDataSource.KEY_PASSWORD);
        ArrayList<String> apps = bundle.getStringArrayList(VpnProfileDataSource.KEY_SELECTED_APPS_LIST);
        mSelectedApps = apps == null ? new ArrayList<>() : apps;
    }

    public UUID getUUID() {
        return mUUID;
    }
}
