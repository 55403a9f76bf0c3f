package com.dalledor.apps.iform.core.util;

import android.app.Activity;

/**
 * Shows messages from worker threads on the activity's UI thread.
 */
public class UIHelper {
    private final Activity activity;

    public UIHelper(Activity activity) {
        this.activity = activity;
    }

    public void showErrorDialogOnGuiThread(final String errorMessage) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Util.handleMessage(activity, errorMessage, "Error");
            }
        });
    }
}
