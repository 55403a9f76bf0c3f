// Stand-in for Google Play Services' ConnectionResult (not served): the result code GcmHelper compares.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
