// Stand-in for the Zebra printer SDK's BluetoothDiscoverer (not served): reports the paired devices, then those Android's Bluetooth discovery finds.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zebra.sdk.comm.ConnectionException;

import java.util.Set;

public class BluetoothDiscoverer {
    public static void findPrinters(Context context, final DiscoveryHandler handler) throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new ConnectionException("Bluetooth is off");
        }
        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        if (paired != null) {
            for (BluetoothDevice device : paired) {
                handler.foundPrinter(new DiscoveredPrinter(device.getAddress(), device.getName()));
            }
        }
        final Context app = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    handler.foundPrinter(new DiscoveredPrinter(device.getAddress(), device.getName()));
                } else {
                    // Any action other than ACTION_FOUND is discovery finishing, so the receiver
                    // removes itself before reporting the end; a failed startDiscovery below does
                    // the same at once.
                    app.unregisterReceiver(this);
                    handler.discoveryFinished();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        app.registerReceiver(receiver, filter);
        if (!adapter.startDiscovery()) {
            app.unregisterReceiver(receiver);
            handler.discoveryFinished();
        }
    }
}
