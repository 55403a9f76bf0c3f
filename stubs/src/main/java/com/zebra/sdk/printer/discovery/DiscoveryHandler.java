// Stand-in for the Zebra printer SDK's DiscoveryHandler (not served): the callbacks of a printer discovery.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
