/*
 * Passes each incoming GCM intent on to GcmIntentService while keeping the device awake. onReceive
 * tags the intent with a fresh id, takes a partial wake lock, and stores the lock under that id in
 * a static SparseArray before starting the service. completeWakefulIntent reads the id back from
 * the intent and releases and forgets that lock. Both methods synchronize on the array, which also
 * guards nextId.
 */
package com.dalledor.apps.iform.core.server.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives the GCM RECEIVE broadcast and hands it to GcmIntentService, holding a wake lock until
 * the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.dalledor.apps.iform.core.wakelockid";
    private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // setComponent changes the received intent itself and returns it, so its extras go to the
        // service.
        Intent service = intent.setComponent(comp);
        synchronized (activeWakeLocks) {
            int id = nextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iform:gcm");
            // Not reference-counted, so a single release ends the lock.
            wakeLock.setReferenceCounted(false);
            // The lock expires after 60 seconds even if the service never completes the intent.
            wakeLock.acquire(60 * 1000);
            activeWakeLocks.put(id, wakeLock);
            context.startService(service);
        }
        setResultCode(Activity.RESULT_OK);
    }

    public static boolean completeWakefulIntent(Intent intent) {
        // Ids start at 1, so 0, the default for a missing extra, marks an intent that did not come
        // through onReceive.
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (activeWakeLocks) {
            PowerManager.WakeLock wakeLock = activeWakeLocks.get(id);
            // No lock is found for an id that was already completed.
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            activeWakeLocks.remove(id);
            return true;
        }
    }
}
