// Stand-in for ArcGIS Runtime's ArcGISRuntime (a renderer's runtime, not served): keeps the client id.
package com.esri.android.runtime;

public class ArcGISRuntime {

    private static String sClientId;

    public static void setClientId(String clientId) {
        sClientId = clientId;
    }
}
