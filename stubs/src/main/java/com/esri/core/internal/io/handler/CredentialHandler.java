// Stand-in for the map SDK's CredentialHandler: the credentials for a URL are the ones given (no store is kept).
package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials;

public class CredentialHandler {

    public static UserCredentials forUrl(String url, UserCredentials credentials) {
        return credentials;
    }
}
