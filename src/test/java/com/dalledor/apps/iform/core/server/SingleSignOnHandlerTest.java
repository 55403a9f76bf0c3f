package com.dalledor.apps.iform.core.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.SettingsActivity;

import exzact.SsoLoginPage;
import exzact.XmlRpcStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class SingleSignOnHandlerTest {

    private XmlRpcStandIn server;
    private SharedPreferences prefs;
    /**
     * Kept so tearDown can put back the JVM-wide default.
     */
    private SSLSocketFactory defaultSslFactory;

    @Before
    public void setUp() throws Exception {
        // the run trusts the stand-in's certificate
        defaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(SsoLoginPage.sslContext().getSocketFactory());
        server = XmlRpcStandIn.startHttps();
        // Login, sync and logout tasks then finish inside idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // No user name is stored, so the forms screen starts logged out.
        EMApplication.setUserName(null);
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPreferences", 0).edit().putBoolean("newApp", false).commit();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("serverName", server.serverName()).putBoolean("useSSL", true).commit();
    }

    @After
    public void tearDown() {
        // ServerProxy is a single shared instance that outlives each test, so its SSO flag and
        // user name are reset here.
        ServerProxy.getInstance().setSsoFlag(false);
        ServerProxy.getInstance().setUsername("");
        server.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslFactory);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A signed-on user the server no longer knows: the forms screen's sync sends them to the sign-on page. */
    private SingleSignOnHandler signOnFromTheFormsScreen() {
        prefs.edit().putString("username", "former").commit();
        ServerProxy.getInstance().setSsoFlag(true);
        ServerProxy.getInstance().setUsername("former");
        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class).setup().get();
        idle();
        // The sync starts the handler with an intent carrying the sign-on URL, and the handler is
        // then built from that intent.
        Intent sso = shadowOf(forms).getNextStartedActivity();
        assertEquals(SingleSignOnHandler.class.getName(), sso.getComponent().getClassName());
        return Robolectric.buildActivity(SingleSignOnHandler.class, sso).setup().get();
    }

    /** The WebView's part, which Robolectric's WebView does not do: load the page, send the form, keep the cookies, finish the page. */
    private static void signInOnThePage(SingleSignOnHandler sso, String user) throws Exception {
        String url = sso.getIntent().getStringExtra("URL");
        WebView web = sso.findViewById(R.id.sso_webview);
        // The handler must have loaded exactly the URL it was given.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        // The GET must return a page containing a form.
        assertTrue(new String(page.getInputStream().readAllBytes(), UTF_8).contains("<form"));
        HttpsURLConnection post = (HttpsURLConnection) new URL(url).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("user=" + user).getBytes(UTF_8));
        post.getInputStream().close();
        // HttpURLConnection returns no key for header 0, the status line, so the loop starts at 1
        // and stops at the first missing key.
        for (int i = 1; post.getHeaderFieldKey(i) != null; i++) {
            if (post.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                // Each Set-Cookie goes into CookieManager under the page URL, where the handler
                // reads it.
                CookieManager.getInstance().setCookie(url, post.getHeaderField(i));
            }
        }
        // Calling onPageFinished by hand is what triggers the handler to read the cookies.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void signOnFromTheLoginDialogKeepsTheTokenAndTheSyncsLogInWithIt() throws Exception {
        FormsActivity login = Robolectric.buildActivity(FormsActivity.class).setup().get();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        SingleSignOnHandler sso = Robolectric.buildActivity(SingleSignOnHandler.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("https://" + server.serverName() + "/exzact/ssoLogin.php?login=1", sso.getIntent().getStringExtra("URL"));
        signInOnThePage(sso, "inspector");

        String token = server.ssoLoginPage.tokens.get("inspector");
        assertEquals("inspector", prefs.getString("username", null));
        assertEquals(token, prefs.getString("password", null));
        assertTrue(ServerProxy.getInstance().getSsoFlag());
        assertTrue(sso.isFinishing());
        Intent next = shadowOf(sso).getNextStartedActivity();
        assertEquals(FormsActivity.class.getName(), next.getComponent().getClassName());

        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class, next).setup().get();
        idle();
        assertTrue(server.calls.contains("login35 inspector"));
        assertEquals("inspector", EMApplication.getUserName());
        assertEquals(token, prefs.getString("password", null));
        shadowOf(forms).clickMenuItem(R.id.activity_form_list_action_sync);
        idle();
        // A later sync leaves the same token in place.
        assertEquals(token, prefs.getString("password", null));

        // logging out clears the sign-on cookies
        shadowOf(forms).clickMenuItem(R.id.activity_form_list_action_logout);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("logout inspector", server.calls.get(server.calls.size() - 1));
        assertNull(CookieManager.getInstance().getCookie(sso.getIntent().getStringExtra("URL")));
        assertFalse(ServerProxy.getInstance().getSsoFlag());
    }

    @Test
    public void cookiesAreReadFromEveryPair() {
        // Built without setup, since formatCookie only parses a string.
        SingleSignOnHandler sso = new SingleSignOnHandler();
        // Pairs are split on "; " and each on '=', and values keep their URL encoding, as in
        // "x%3D".
        assertEquals(Map.of("a", "1", "ssoUserName", "bob", "ssoToken", "x%3D", "d", "4"),
                sso.formatCookie("a=1; ssoUserName=bob; ssoToken=x%3D; d=4"));
        // the name and token alone
        assertEquals(Map.of("ssoUserName", "bob", "ssoToken", "x"), sso.formatCookie("ssoUserName=bob; ssoToken=x"));
        // a raw '=' in a value drops the pair
        assertEquals(Map.of("a", "1", "ssoUserName", "bob"), sso.formatCookie("a=1; ssoUserName=bob; ssoToken=x=y"));
    }

    @Test
    public void aPageSettingOnlyTheNameAndTokenSignsOn() {
        SingleSignOnHandler sso = signOnFromTheFormsScreen();
        String url = sso.getIntent().getStringExtra("URL");
        CookieManager.getInstance().setCookie(url, "ssoUserName=inspector");
        // The two cookies are set separately; the token is stored decoded, so "abc%2B" becomes
        // "abc+".
        CookieManager.getInstance().setCookie(url, "ssoToken=abc%2B");
        WebView web = sso.findViewById(R.id.sso_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals("inspector", prefs.getString("username", null));
        assertEquals("abc+", prefs.getString("password", null));
        assertTrue(sso.isFinishing());
    }

    @Test
    public void anInvalidCertificateIsNeverAccepted() {
        SingleSignOnHandler sso = signOnFromTheFormsScreen();
        WebView web = sso.findViewById(R.id.sso_webview);
        final List<String> answers = new ArrayList<String>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        // The handler answers an SSL error by showing a dialog rather than deciding at once.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Both buttons were pressed, yet the handler only ever heard cancel, so the positive
        // button does not proceed.
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void backStepsThroughThePagesThenLeavesToSettings() {
        SingleSignOnHandler sso = signOnFromTheFormsScreen();
        WebView web = sso.findViewById(R.id.sso_webview);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the WebView can go back, the back key steps back a page and the activity stays
        // open.
        shadowOf(web).setCanGoBack(true);
        sso.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(sso.isFinishing());

        shadowOf(web).setCanGoBack(false);
        // On the first page, back starts SettingsActivity and finishes the handler.
        sso.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(SettingsActivity.class.getName(), shadowOf(sso).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sso.isFinishing());
    }

    @Test
    public void otherKeysStayOnThePage() {
        SingleSignOnHandler sso = signOnFromTheFormsScreen();
        // A key other than back starts nothing and leaves the activity open.
        sso.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(shadowOf(sso).getNextStartedActivity());
        assertFalse(sso.isFinishing());
    }
}
