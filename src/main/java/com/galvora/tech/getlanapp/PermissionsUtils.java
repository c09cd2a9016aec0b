package com.galvora.tech.getlanapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionsUtils {

    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // An empty permission list counts as granted, because the loop never runs.
        boolean allPermissionsGranted = true;
        for (String permission : permissions) {
            int permissionResult = ContextCompat.checkSelfPermission(context, permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }
        // Below API 23 this returns true whatever the individual checks returned.
        return allPermissionsGranted || arePermissionsGrantedAutomatically();
    }

    /**
     * Permissions are automatically granted on API < 23.
     */
    private static boolean arePermissionsGrantedAutomatically() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
}
