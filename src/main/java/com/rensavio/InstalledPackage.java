/*
 * Plain holder for an installed app's label, package name, version and icon.
 */
package com.rensavio;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class InstalledPackage {
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable icon;

    /**
     * Logs the text fields tab-separated under "TunnelCore"; the icon is not logged.
     */
    public void prettyPrint() {
        Log.d("TunnelCore", appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
    }
}
