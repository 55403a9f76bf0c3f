// Stand-in for the Zebra printer SDK's BluetoothConnectionInsecure (not served): opens when Bluetooth is on and the address is a Bluetooth address.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;

public class BluetoothConnectionInsecure implements Connection {
    private final String macAddress;

    public BluetoothConnectionInsecure(String macAddress) {
        this.macAddress = macAddress;
    }

    public void open() throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new ConnectionException("Bluetooth is off");
        }
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            throw new ConnectionException("Could not connect to device: " + macAddress);
        }
    }

    public void close() throws ConnectionException {
    }
}
