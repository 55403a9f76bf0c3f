/*
 * Runs a single sign-on login inside a WebView and turns the cookies it leaves into stored
 * credentials. onCreate loads the URL from the launching intent and installs a WebViewClient.
 * After each page finishes, that client parses the page's cookies with formatCookie and keeps
 * ssoUserName and a URL-decoded ssoToken in fields that persist from page to page. Once both are
 * known on a page whose cookies include ssoUserName, they are handed to the ServerProxy singleton
 * and the default shared preferences, and the activity moves on to FormsActivity. The back key
 * walks back through WebView history before it leaves for SettingsActivity.
 */
package com.dalledor.apps.iform.core.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.SettingsActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class SingleSignOnHandler extends Activity {

    WebView ssoWebView;
    String ssoUserName, ssoToken;
    ServerProxy serverProxy;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_webview);
        // The launching intent must carry extras. A missing "URL" key gives an empty string to
        // load.
        String url = getIntent().getExtras().getString("URL", "");

        serverProxy = ServerProxy.getInstance();
        Log.d("Tester", "sso token set = " + (ssoToken != null));

        ssoWebView = (WebView) findViewById(R.id.sso_webview);
        WebSettings webSettings = ssoWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);
        ssoWebView.loadUrl(url);
        ssoWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                // Loads each navigation in this same WebView, so sign-in redirects stay inside the
                // activity that watches the cookies.
                ssoWebView.loadUrl(url);
                return false;
            }

            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
                // Load errors are only logged. The page stays as it is and no credentials are
                // taken from it.
                Log.d("Tester", "sso error code = " + errorCode + " message = " + description);
            }

            @Override
            public void onReceivedSslError( final WebView view, final SslErrorHandler handler, SslError error ) {
                // Shows a dialog whose only button is cancel. Tapping it cancels the pending load
                // through the handler.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SingleSignOnHandler.this);
                alertBuilder.setMessage(R.string.invalid_ssl_certificate);
                alertBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        handler.cancel();
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest( WebView view, String url ) {
                // Returning null lets the WebView fetch every resource itself.
                return null;
            }


            @Override
            public void onPageFinished( WebView view, String url ) {
                // Asks for the cookies of the page that just finished. When there are none, the
                // result is null and nothing below runs.
                String cookieString = CookieManager.getInstance().getCookie(url);

                if(cookieString != null) {
                    HashMap cookieMap = formatCookie(cookieString); // cookie string in a hash map
                    if(cookieMap.containsKey("ssoUserName") && ssoUserName == null) //only set the username once. if we see the name change, we won't modify it
                        ssoUserName = (String) cookieMap.get("ssoUserName");

                    String tempToken = null;
                    if(cookieMap.containsKey("ssoToken"))
                        tempToken = (String) cookieMap.get("ssoToken");

                    // The token is replaced on every page that carries one, so the latest value
                    // wins. For example, "abc%2B1" decodes to "abc+1". URLDecoder also turns '+'
                    // into a space.
                    if(tempToken != null) {
                        try {
                            // If decoding throws, ssoToken keeps whatever value an earlier page
                            // set.
                            ssoToken = URLDecoder.decode(tempToken, "UTF-8");
                            Log.d("tester", "sso token received");
                        }
                        catch(UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // The name must appear in this page's cookies, not only in the stored field. A
                    // token saved from an earlier page therefore completes the login on the first
                    // later page that carries ssoUserName.
                    if(cookieMap.containsKey("ssoUserName") && ssoUserName != null && ssoToken != null) {
                        serverProxy.setSsoFlag(true);
                        serverProxy.setUsername(ssoUserName);
                        serverProxy.setPassword(ssoToken);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); // Store the credentials in the user preferences
                        SharedPreferences.Editor editor = prefs.edit();
                        Log.d("tester", "ssohandler set username = " + ssoUserName);
                        // The token is saved under the "password" key, the same role it is given
                        // on the ServerProxy.
                        editor.putString("username", ssoUserName);
                        editor.putString("password", ssoToken);
                        editor.apply();
                        Intent myIntent = new Intent(getApplicationContext(), FormsActivity.class);
                        SingleSignOnHandler.this.startActivity(myIntent);
                        // Finishing removes the sign-in page from the back stack, so back from
                        // FormsActivity does not return here.
                        finish();
                    }
                }
            }


        });
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // While the WebView has history, back steps through it and the event is consumed.
        if((keyCode == KeyEvent.KEYCODE_BACK) && ssoWebView.canGoBack()) {
            ssoWebView.goBack();
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK) {
            // With no history left, back opens SettingsActivity and finishes this activity. The
            // key event still goes on to super below.
            Intent intent = new Intent(this, SettingsActivity.class);
            SingleSignOnHandler.this.startActivity(intent);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads every ';'-separated pair. For "a=1; ssoUserName=bob; ssoToken=x; d=4" it keeps all
     * four. A pair whose value contains '=' splits into more than two parts and is dropped.
     */
    final HashMap formatCookie( String cookieString ) {
        // Trimming removes the space that follows each ';'. When a name appears twice, the later
        // pair overwrites the earlier one in the map.
        String[] splitString = cookieString.split(";");
        HashMap cookieMap = new HashMap();
        for(int i = 0; i < splitString.length; i++) {
            String[] keyValue = splitString[i].split("=");
            if(keyValue.length == 2)
                cookieMap.put(keyValue[0].trim(), keyValue[1].trim());
        }
        return cookieMap;
    }


    /**
     * On API 21 and later only session cookies are removed, with no completion callback, and the
     * store is then flushed. Before that, every cookie is removed and the sync manager pushes the
     * change.
     */
    public void clearCookies() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeSessionCookies(null); // Cleaning cookies from API 21

            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().flush();

            CookieSyncManager.getInstance().stopSync();
            CookieSyncManager.getInstance().sync();
        }
        else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }
}
