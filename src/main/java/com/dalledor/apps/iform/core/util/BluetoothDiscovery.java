/*
 * Starts Bluetooth printer discovery once the list screen is created. It runs on a background
 * thread so onCreate returns at once, and results reach the screen through the DiscoveryHandler
 * callbacks inherited from DiscoveryResultList.
 */
package com.dalledor.apps.iform.core.util;

import android.os.Bundle;
import android.os.Looper;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;

public class BluetoothDiscovery extends DiscoveryResultList {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(new Runnable() {

            public void run() {
                // findPrinters runs on this thread, which gets its own Looper; the finally block
                // quits it whether discovery succeeds or throws.
                Looper.prepare();
                try {
                    BluetoothDiscoverer.findPrinters(BluetoothDiscovery.this, BluetoothDiscovery.this);
                } catch (ConnectionException e) {
                    new UIHelper(BluetoothDiscovery.this).showErrorDialogOnGuiThread(e.getMessage());
                } finally {
                    Looper.myLooper().quit();
                }
            }
        }).start();
    }
}
