// Stand-in for the Android XML-RPC library's exception (not served): unchecked, as its callers expect.
package org.xmlrpc.android;

public class XMLRPCException extends RuntimeException {

    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
