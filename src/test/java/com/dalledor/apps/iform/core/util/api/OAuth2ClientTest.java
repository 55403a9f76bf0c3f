/*
 * Checks when OAuth2Client asks its token supplier for a new token. signTwice builds a client
 * whose supplier hands out numbered tokens of a chosen lifetime, signs one fake connection twice,
 * and returns the last Authorization header, while mAsked counts the supplier calls.
 */
package com.dalledor.apps.iform.core.util.api;

import static org.junit.Assert.assertEquals;

import com.dalledor.apps.iform.core.util.api.OAuth2Client.OAuth2AccessToken;

import java.net.HttpURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OAuth2ClientTest {

    /**
     * Counts supplier calls and numbers the tokens, so the nth token of a client is 'token' plus
     * n.
     */
    private int mAsked;

    /** Signs two requests with a client whose tokens last the given seconds; gives the last header. */
    private String signTwice(long seconds) throws Exception {
        mAsked = 0;
        OAuth2Client client = new OAuth2Client(RuntimeEnvironment.getApplication(),
                () -> new OAuth2AccessToken("token" + ++mAsked, seconds));
        // The anonymous connection keeps only the last header set, so the result reflects the
        // second signing.
        final String[] header = new String[1];
        HttpURLConnection request = new HttpURLConnection(null) {
            @Override
            public void setRequestProperty(String key, String value) {
                header[0] = key + ": " + value;
            }

            // The abstract methods are stubbed so the connection can be built without a URL or a
            // network.
            public void connect() { }

            public void disconnect() { }

            public boolean usingProxy() {
                return false;
            }
        };
        client.addAuthorization(request);
        client.addAuthorization(request);
        return header[0];
    }

    @Test
    public void tokenIsRenewedOnceLessThan100SecondsAreLeft() throws Exception {
        // 150 s stays above the 100 s margin, so the second signing reuses token1 and the supplier
        // is called once.
        assertEquals("Authorization: Bearer token1", signTwice(150));
        assertEquals(1, mAsked);
        // 50 s is below the margin, so the second signing renews to token2.
        assertEquals("Authorization: Bearer token2", signTwice(50));
        // A lifetime of -1 is not renewed: the second signing still carries token1.
        assertEquals("Authorization: Bearer token1", signTwice(-1));
    }
}
