/*
 * Drives the GCM push path end to end under Robolectric: a broadcast with the receive action
 * reaches the app's receiver, which starts GcmIntentService, and the test then runs that service's
 * handleIntent itself. inFront fakes the running task list so each test chooses whether the app or
 * another package is on top, and the outcome follows from it: a notification whose tap leads
 * through FormsActivity to GcmAlertDialog, or the dialog started at once. setUp resets app statics
 * before each test, and the last test covers the login sync that uploads the device's registration
 * id.
 */
package com.dalledor.apps.iform.core.server.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.FormsActivity;

import exzact.XmlRpcStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the app's statics outlive a test's application
        Field active = FormsActivity.class.getDeclaredField("sActive");
        active.setAccessible(true);
        active.set(null, false);
        // The user name is cleared as well, so no login state from an earlier test carries into
        // the next one.
        EMApplication.setUserName(null);
    }

    /** The task in front belongs to the given package. */
    private void inFront(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        // The list holds just this one task, so its package is the one on top when the service
        // looks.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** GCM delivers a message with this alert; the receiver's service handles it. */
    private void push(String alert) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("alert", alert).putExtra("from", "YOUR_GCM_SENDER_ID"));
        // Broadcasts are delivered through the main looper, so it is idled before the started
        // service is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the service; the assertion checks that the started intent
        // targets GcmIntentService before the test runs it.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work on this thread, so every effect is in place when
        // push returns.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }

    @Test
    public void aPushInTheBackgroundIsANotificationWhoseTapShowsTheMessage() {
        inFront("com.android.launcher3");
        push("Site 4 needs a visit");
        // The wake lock taken for the delivery must be released once the service has finished.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The message is posted under notification id 1; the other tests look at the same id.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Site 4 needs a visit", notification.extras.getString(Notification.EXTRA_TEXT));

        // The tap's PendingIntent wraps the intent that opens FormsActivity with the message.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class, tap).setup().get();
        Intent alert = shadowOf(forms).getNextStartedActivity();
        // a first start also goes on to the settings
        while (!alert.getComponent().getClassName().equals(GcmAlertDialog.class.getName())) {
            alert = shadowOf(forms).getNextStartedActivity();
        }
        GcmAlertDialog dialog = Robolectric.buildActivity(GcmAlertDialog.class, alert).setup().get();
        assertEquals("Site 4 needs a visit",
                ((TextView) dialog.findViewById(R.id.dialog_notification_message)).getText().toString());
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The dialog's layout is the first child of android.R.id.content, and its last child is
        // the button that closes the dialog.
        content.getChildAt(content.getChildCount() - 1).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void withTheAppInFrontThePushShowsTheDialogAtOnce() {
        inFront(app.getPackageName());
        push("Form updated");
        // With the app on top the service starts the dialog itself, the text in the 'Message'
        // extra, and posts no notification.
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(GcmAlertDialog.class.getName(), alert.getComponent().getClassName());
        assertEquals("Form updated", alert.getStringExtra("Message"));
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void withPushNotificationsOffNothingIsShown() {
        // commit writes at once, so the switch is off before the push arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enablePushNotifications", false).commit();
        inFront("com.android.launcher3");
        push("Form updated");
        // Neither the dialog nor any notification appears while the preference is false.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theSyncsLoginSendsTheDevicesRegistrationId() throws Exception {
        // try-with-resources shuts the XML-RPC server down even when an assertion fails.
        try (XmlRpcStandIn server = XmlRpcStandIn.start()) {
            // newApp set to false, with serverName, username and password in the default
            // preferences, is the state in which creating FormsActivity runs the login sync.
            app.getSharedPreferences("AppPreferences", 0).edit().putBoolean("newApp", false).commit();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverName", server.serverName())
                    .putString("username", "inspector").putString("password", "secret").commit();
            // AsyncTasks run inline on the calling thread, so the background part of the sync
            // happens during setup.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Robolectric.buildActivity(FormsActivity.class).setup();
            // Idling runs whatever the tasks posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            // The empty default makes a missing id fail the startsWith check.
            String id = app.getSharedPreferences("AppPreferences", 0).getString("GCM_REGISTRATION_ID", "");
            assertTrue(id.startsWith("APA91"));
            // The server records each registration id it receives under the user name, so the id
            // stored on the device must equal the one kept for 'inspector'.
            assertEquals(id, server.registrationIds.get("inspector"));
        }
    }
}
