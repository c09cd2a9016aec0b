package com.galvora.tech.getlanapp;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages from code that has no context at hand; Configs gives it the app's context.
 */
public class ToastUtils {

    /**
     * Null until Configs.onCreate sets it, so showMessage only works after the Application has
     * started.
     */
    static Context context;

    public static void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
