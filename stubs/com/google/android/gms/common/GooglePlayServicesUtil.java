/*
 * Stand-in for Google Play services' availability check: the services are there when their package
 * is installed on the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Treats Play services as present exactly when the package lookup succeeds, and logs the resulting
 * code's name.
 */
public class GooglePlayServicesUtil {

    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context) {
        int code = ConnectionResult.SUCCESS;
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            code = ConnectionResult.SERVICE_MISSING;
        }
        Log.i("GooglePlayServicesUtil", "Play services check: " + getErrorString(code));
        return code;
    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            case ConnectionResult.SIGN_IN_REQUIRED:
                return "SIGN_IN_REQUIRED";
            default:
                return "UNKNOWN_ERROR_CODE";
        }
    }

    /**
     * This stub ignores requestCode and only shows the code's name with an OK button, unlike Play
     * services, whose dialog can start a resolution.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
