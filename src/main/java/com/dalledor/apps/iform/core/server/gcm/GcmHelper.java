/*
 * Checks for Google Play services and supplies a GCM registration id. The id is cached in the
 * private "AppPreferences" file together with the version code of the app that obtained it.
 * getRegistrationId reuses the cached id only while that stored version matches the installed one;
 * otherwise it registers again and saves both values.
 */
package com.dalledor.apps.iform.core.server.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.IOException;

public class GcmHelper {

    public static boolean checkPlayServices(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        final int currentVersion = getAppVersion(context);
        String registrationId = prefs.getString("GCM_REGISTRATION_ID", "");
        if (!registrationId.isEmpty()) {
            // Discard the stored id if it was registered by another app version
            int storedVersion = prefs.getInt("GCM_APP_VERSION", Integer.MIN_VALUE);
            if (storedVersion != currentVersion) {
                registrationId = "";
            }
        }
        if (registrationId.isEmpty()) {
            // Need to get a registration ID
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            try {
                final String gcmSenderId = "YOUR_GCM_SENDER_ID";
                // register is a blocking network call, so this method has to run off the main
                // thread.
                registrationId = gcm.register(gcmSenderId);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("GCM_REGISTRATION_ID", registrationId);
                editor.putInt("GCM_APP_VERSION", currentVersion);
                // commit writes the id and version together, synchronously, before the id is
                // returned.
                editor.commit();
            } catch (IOException e) {
                // After an IOException nothing is saved and an empty string is returned, so the
                // next call tries to register again.
                e.printStackTrace();
            }
        }

        ZLog.d("GcmHelper", "Registration id: " + registrationId);

        return registrationId;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
         return context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        // Stays 0 if the package lookup fails, which then counts as the version for the cache
        // check.
        int packageVersion = 0;
        try {
            packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageVersion;
    }
}
