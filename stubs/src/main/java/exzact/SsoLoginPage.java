// Stand-in for the company server's single sign-on page (/exzact/ssoLogin.php): a plain sign-in form that sets the ssoUserName and ssoToken cookies for a known user.
package exzact;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * GET shows the form; POST of user=<name> signs a known user in: three cookies, a session id,
 * ssoUserName and the URL-encoded ssoToken (so no raw '='), all for this session only. The server
 * signs users in by name, so the token stands in for the password afterwards.
 */
public final class SsoLoginPage implements HttpHandler {

    public static final String PATH = "/exzact/ssoLogin.php";
    /** The self-signed certificate of 127.0.0.1, localhost and the fixed media hosts; also a trust store (password "standin"). */
    public static final String KEY_STORE = "standin.p12";

    private final XmlRpcStandIn server;
    private final SecureRandom random = new SecureRandom();
    /** The last token issued to each user. */
    public final Map<String, String> tokens = new HashMap<String, String>();

    SsoLoginPage(XmlRpcStandIn server) {
        this.server = server;
    }

    /** Serves with the certificate and trusts it. */
    public static SSLContext sslContext() throws IOException {
        try (InputStream in = SsoLoginPage.class.getResourceAsStream(KEY_STORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "standin".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "standin".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String message = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String user = form.startsWith("user=") ? URLDecoder.decode(form.substring(5), "UTF-8") : "";
            if (server.row("ZCUser", "USERNAME", user) != null) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                String token = Base64.getEncoder().encodeToString(bytes);
                synchronized (tokens) {
                    tokens.put(user, token);
                }
                random.nextBytes(bytes);
                exchange.getResponseHeaders().add("Set-Cookie", "ssoSession=" + String.format("%032x", new java.math.BigInteger(1, bytes)) + "; Path=/; Secure");
                exchange.getResponseHeaders().add("Set-Cookie", "ssoUserName=" + user + "; Path=/; Secure");
                exchange.getResponseHeaders().add("Set-Cookie", "ssoToken=" + URLEncoder.encode(token, "UTF-8") + "; Path=/; Secure");
                reply(exchange, "<p>Signed in as " + user + ".</p>");
                return;
            }
            message = "<p>Unknown user.</p>";
        }
        reply(exchange, message + "<form method=\"post\" action=\"" + PATH + "?login=1\">"
                + "<input name=\"user\"><input type=\"submit\" value=\"Sign in\"></form>");
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] html = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, html.length);
        exchange.getResponseBody().write(html);
        exchange.close();
    }
}
