package org.strongswan.android.data;

/** Stand-in for strongSwan's VpnProfileDataSource: the keys of a profile Bundle. */
public class VpnProfileDataSource {
    public static final String KEY_UUID = "_uuid";
    public static final String KEY_NAME = "name";
    public static final String KEY_GATEWAY = "gateway";
    public static final String KEY_VPN_TYPE = "vpn_type";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_SELECTED_APPS_LIST = "selected_apps_list";
}
