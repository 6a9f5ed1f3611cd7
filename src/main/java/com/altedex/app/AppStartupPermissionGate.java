/*
 * Determines which startup runtime permissions are still missing and remembers in
 * SharedPreferences whether they were requested. The notification permission is checked only on
 * API 33 and above; fine and coarse location are always checked. allGranted() is true exactly when
 * that list is empty. shouldRequest() and markRequested() share one preference file and key, so
 * once marked, shouldRequest() stays false while the app's data is kept.
 */
package com.altedex.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/** Lists missing startup runtime permissions and remembers whether they were requested. */
public final class AppStartupPermissionGate
{
    private AppStartupPermissionGate() {}

    public static String[] requiredPermissions(Context context)
    {
        List<String> missing = new ArrayList<>();
        // The notification permission is runtime-granted only from API 33, so older devices never
        // list it.
        if (Build.VERSION.SDK_INT >= 33
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The order is notifications, then fine location, then coarse location; an empty array
        // means nothing is missing.
        return missing.toArray(new String[0]);
    }

    public static boolean allGranted(Context context)
    {
        return requiredPermissions(context).length == 0;
    }

    public static boolean shouldRequest(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("altedex_operational_push", Context.MODE_PRIVATE);
        // A missing key reads as false, so a fresh install asks to request.
        return !prefs.getBoolean("startup_permissions_requested_v1", false);
    }

    public static void markRequested(Context context)
    {
        // apply() writes to disk in the background, but the in-memory value changes right away, so
        // an immediate shouldRequest() already returns false.
        context.getSharedPreferences("altedex_operational_push", Context.MODE_PRIVATE)
            .edit().putBoolean("startup_permissions_requested_v1", true).apply();
    }
}
