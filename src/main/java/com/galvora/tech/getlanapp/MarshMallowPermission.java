/*
 * Checks and requests the camera and read-storage runtime permissions for the activity passed in.
 * A check returns true only when the permission is granted. A request shows the system prompt with
 * code 2 or 3, and the answer goes to that activity's onRequestPermissionsResult.
 */
package com.galvora.tech.getlanapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions for the camera and the gallery, asked for by the activity it is made with.
 */
public class MarshMallowPermission {

    /**
     * These codes are for permission answers, a different channel from the activity-result codes 0
     * and 1 that ManagePhotos uses.
     */
    static final int CAMERA_PERMISSION_REQUEST_CODE = 2;
    static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 3;
    /**
     * Every check and request runs against this activity, which ManagePhotos passes from a field
     * initializer.
     */
    Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForCamera() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionForCamera() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForReadExternalStorage() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionForReadExternalStorage() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }
}
