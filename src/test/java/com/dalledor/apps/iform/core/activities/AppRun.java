package com.dalledor.apps.iform.core.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.ListView;

import com.dalledor.apps.iform.core.R;

import exzact.XmlRpcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Runs the app (README): starts the server stand-in, opens the manifest's launcher activity and
 * does what a person does on the way to the forms grid: types server, user name and password into
 * Settings, goes back, waits for the sync and closes its report. Each screen reached is left as a
 * PNG in the build folder's screens/. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    /** -Dbuild.dir of the mvn command reaches the test JVM as a system property. */
    private final File screens = new File(System.getProperty("build.dir", "target"), "screens");
    private int shots;

    @Test
    public void run() throws Exception {
        screens.mkdirs();
        try (XmlRpcStandIn server = XmlRpcStandIn.start()) {
            System.out.println("Server stand-in at " + server.url());
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                    launch).setup().get();
            shot(splash, null, "splash");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            ActivityController<FormsActivity> controller =
                    Robolectric.buildActivity(FormsActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
            FormsActivity forms = controller.get();
            shot(forms, null, "forms-first-start");
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(forms).getNextStartedActivity())
                    .setup().get();
            shot(settings, null, "settings");
            type(settings, "serverName", server.serverName());
            type(settings, "username", "inspector");
            type(settings, "password", "secret");
            shot(settings, null, "settings-filled");
            settings.finish();

            // back on the forms screen: the empty grid starts a sync
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            shot(forms, forms.mProgressDialog, "sync");
            while (forms.mSyncHandler != null) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Dialog report = ShadowAlertDialog.getLatestAlertDialog();
            shot(forms, report, "sync-report");
            ((android.app.AlertDialog) report).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shot(forms, null, "forms-grid");
            shadowOf(forms).clickMenuItem(R.id.activity_form_list_action_logout);
            Dialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
            shot(forms, confirmation, "logout-confirmation");
            ((android.app.AlertDialog) confirmation).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the setting, types the value into its dialog and presses OK. */
    private void type(SettingsActivity settings, String key, String value) throws Exception {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
        preference.getEditText().setText(value);
        shot(settings, preference.getDialog(), "settings-" + key);
        ((android.app.AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's window with the dialog, if any, drawn centred over it. */
    private void shot(Activity activity, Dialog dialog, String name) throws Exception {
        Bitmap screen = draw(activity.getWindow().getDecorView());
        if (dialog != null && dialog.isShowing()) {
            Bitmap box = draw(dialog.getWindow().getDecorView());
            new Canvas(screen).drawBitmap(box, (screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f, null);
        }
        File file = new File(screens, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
