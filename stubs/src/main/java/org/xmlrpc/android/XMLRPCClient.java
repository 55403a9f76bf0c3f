// Stand-in for the Android XML-RPC library's client (not served): hands each call on to Apache XML-RPC's client.
package org.xmlrpc.android;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;

public class XMLRPCClient {

    private final XmlRpcClient mClient = new XmlRpcClient();

    public XMLRPCClient(String url) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(url));
        } catch (Exception e) {
            throw new XMLRPCException(e.getMessage(), e);
        }
        // nulls and longs go out as the extensions' nil and i8
        config.setEnabledForExtensions(true);
        mClient.setConfig(config);
    }

    public Object call(String method, Object... params) {
        try {
            return mClient.execute(method, params);
        } catch (Exception e) {
            throw new XMLRPCException(e.getMessage(), e);
        }
    }
}
