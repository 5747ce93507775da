/*
 * Turns PackageManager's installed packages into InstalledPackage records, the type PerAppAdapter
 * lists, copying each package's label, package name, version and icon.
 */
package com.rensavio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PerAppTools {
    // The installed packages; system packages only when includeSystemApps is set
    public static List<InstalledPackage> getInstalledApps(Context context, boolean includeSystemApps) {
        PackageManager packageManager = context.getPackageManager();
        List<InstalledPackage> apps = new ArrayList<>();
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            // A package without application info has no label or icon to load and is left out.
            if (info.applicationInfo == null)
                continue;
            // FLAG_SYSTEM is a single bit of flags, so any nonzero AND marks a system package,
            // which is dropped unless includeSystemApps is true.
            if (!includeSystemApps && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;
            InstalledPackage app = new InstalledPackage();
            app.appname = info.applicationInfo.loadLabel(packageManager).toString();
            app.pname = info.packageName;
            app.versionName = info.versionName;
            app.versionCode = info.versionCode;
            app.icon = info.applicationInfo.loadIcon(packageManager);
            apps.add(app);
        }
        return apps;
    }
}
