/*
 * Handles incoming GCM intents on the IntentService worker thread and shows the "alert" text of
 * data messages, unless the "enablePushNotifications" preference is off (it defaults to on). When
 * this app owns the top activity of the most recent task, the message opens GcmAlertDialog
 * directly. Otherwise a system notification is posted; tapping it opens that dialog or launches
 * FormsActivity with the message in its "Notification" extra. Each intent ends with
 * GcmBroadcastReceiver.completeWakefulIntent, whether or not anything was shown.
 */
package com.dalledor.apps.iform.core.server.gcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.List;

public class GcmIntentService extends IntentService {

    private NotificationManager mNotificationManager = null;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notificationEnabled = preferences.getBoolean("enablePushNotifications", true);

        if (notificationEnabled) {

            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // Only regular data messages are shown. Other GCM message types and intents without
            // extras fall through to the completion call.
            if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String message = extras.getString("alert");

                ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
                // The first entry is the most recently active task. Comparing its top activity's
                // package with ours tells whether the user is in the app right now.
                ActivityManager.RunningTaskInfo task = tasks.get(0);
                boolean isInForeground = task.topActivity.getPackageName().equalsIgnoreCase(getPackageName());

                if (isInForeground) {
                    // NEW_TASK is required to start an activity from a service context.
                    Intent dialog = new Intent(this, GcmAlertDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialog.putExtra("Message", message);
                    startActivity(dialog);
                } else {
                    sendNotification(message);
                }
            }

        }

        // Sits outside the preference check, so it also runs when notifications are disabled.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {

        ZLog.i("GcmIntentService", "Sending notification: " + msg);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launchIntent;
        // When FormsActivity.isActive() reports true, tapping opens the dialog over the running
        // screen. Otherwise the intent launches FormsActivity as the launcher would.
        if (FormsActivity.isActive()) {
            launchIntent = new Intent(this, GcmAlertDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("Message", msg);
        } else {
            launchIntent = new Intent(this, FormsActivity.class);
            launchIntent.putExtra("Notification", msg);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
        // intent, so a tap always carries the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Opaque green is the LED colour if reading the company colour throws.
        int lightsColor = 0xff00ff00;
        try{
            lightsColor = ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt();
            ZLog.d("GcmIntentService", "Light color: " + lightsColor);
        }catch (Exception e){
            ZLog.d("GcmIntentService", "Failed to parse color: " + lightsColor);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The LED blinks 1500 ms on and 1000 ms off.
        builder.setLights(lightsColor, 1500, 1000);
        builder.setAutoCancel(true);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        builder.setContentText(msg);
        builder.setContentIntent(contentIntent);
        // The fixed id 1 makes each new message replace the previous notification rather than add
        // another.
        mNotificationManager.notify(1, builder.build());
    }
}
