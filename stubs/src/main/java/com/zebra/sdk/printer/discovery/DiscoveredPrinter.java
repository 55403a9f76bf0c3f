// Stand-in for the Zebra printer SDK's DiscoveredPrinter (not served): a found printer's address and its discovery data.
package com.zebra.sdk.printer.discovery;

import java.util.HashMap;
import java.util.Map;

public class DiscoveredPrinter {
    public final String address;
    private final Map<String, String> discoveryData = new HashMap<String, String>();

    DiscoveredPrinter(String address, String friendlyName) {
        this.address = address;
        if (friendlyName != null) {
            discoveryData.put("FRIENDLY_NAME", friendlyName);
        }
    }

    public Map<String, String> getDiscoveryDataMap() {
        return discoveryData;
    }
}
