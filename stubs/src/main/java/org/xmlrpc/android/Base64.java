// Stand-in for the Android XML-RPC library's Base64 (not served): standard alphabet, padded, no line breaks.
package org.xmlrpc.android;

public class Base64 {

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
