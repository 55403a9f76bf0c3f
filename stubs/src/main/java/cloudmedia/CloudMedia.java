// Stand-in for the media services attachments come from: private CloudFiles storage, Dropbox (token exchange, file content) and Box (search, folder items, file content).
package cloudmedia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance per JVM, on 127.0.0.1 at free ports. CloudFiles storage is plain HTTP at the
 * STORAGE_URL its tokens name. Dropbox's and Box's fixed https hosts reach it through its HTTPS
 * proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=proxyPort()), which tunnels only those three
 * hosts, to its own HTTPS server; clients trust that server's certificate through trustingSocketFactory().
 * Every file request checks the token it carries: 401 when the token was not issued here.
 */
public final class CloudMedia {

    /** The company's Dropbox OAuth1 token and secret that the token exchange accepts. */
    public static final String DROPBOX_OAUTH1_TOKEN = "dropbox-oauth1-token";
    public static final String DROPBOX_OAUTH1_SECRET = "dropbox-oauth1-secret";
    /** The connector id the app asks Box tokens for. */
    public static final int BOX_CONNECTOR = 3;
    /** Box tokens last this many seconds from their MODIFIED_DATE. */
    public static final int BOX_TOKEN_SECONDS = 3600;

    static final List<String> TUNNELED = Arrays.asList("api.dropbox.com:443", "api-content.dropbox.com:443", "api.box.com:443");
    /** CloudFiles objects by "auth/container/session/serverId/profileId/file name". */
    static final Map<String, String> CLOUD_FILES = Map.of("iform/acme/s1/1/7/cloud-manual.pdf", "cloud files: manual",
            "iform/acme/s1/1/7/site notes #2.pdf", "cloud files: notes");
    /** Dropbox files by path. */
    static final Map<String, String> DROPBOX_FILES = Map.of("Forms/dropbox-manual.pdf", "dropbox: manual",
            "Forms/site notes #2.pdf", "dropbox: notes");
    /** Box items: id, parent id, type, name, content of files. The root folder's id is "0". */
    static final String[][] BOX_ITEMS = {
        {"11", "0", "folder", "Forms", null},
        {"12", "11", "folder", "Sites", null},
        {"13", "0", "folder", "Archive", null},
        {"21", "12", "file", "site-plan.pdf", "box: site plan"},
        {"22", "13", "file", "site-plan.pdf", "box: old site plan"}};

    private static CloudMedia sInstance;

    private final HttpServer storage;
    private final HttpsServer https;
    private final ServerSocket proxy;
    private final Certificate certificate;
    /** Issued CloudFiles tokens, each for its "auth/container". */
    private final Map<String, String> cloudTokens = new ConcurrentHashMap<String, String>();
    /** Issued Box tokens with their MODIFIED_DATE (seconds). */
    private final Map<String, Integer> boxTokens = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Boolean> dropboxTokens = new ConcurrentHashMap<String, Boolean>();

    /** Starts the stand-in on first use; it then runs as long as the JVM. */
    public static synchronized CloudMedia get() {
        if (sInstance == null) {
            try {
                sInstance = new CloudMedia();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    private CloudMedia() throws Exception {
        // the server stand-in's certificate, which also names the three fixed hosts
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = CloudMedia.class.getResourceAsStream("/exzact/standin.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        certificate = keys.getCertificate("standin");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        storage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        storage.createContext("/", this::serveCloudFiles);
        storage.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            try {
                serveHttps(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        https.start();
        proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            }
        });
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    /** A socket factory that trusts the stand-in's certificate alone. */
    public SSLSocketFactory trustingSocketFactory() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("cloudmedia", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    /** dalledor.getPrivateCloudFilesToken's reply: a new token for the container and its storage URL. */
    public HashMap<String, Object> privateCloudFilesToken(String auth, String container) {
        String token = UUID.randomUUID().toString();
        cloudTokens.put(token, auth + "/" + container);
        HashMap<String, Object> reply = new HashMap<String, Object>();
        reply.put("AUTH_TOKEN", token);
        reply.put("STORAGE_URL", "http://127.0.0.1:" + storage.getAddress().getPort() + "/" + auth + "/" + container);
        return reply;
    }

    /** dalledor.getMediaConnectorToken's reply: a new Box token (connector 3), dates in seconds; else empty. */
    public HashMap<String, Object> mediaConnectorToken(int connectorId) {
        HashMap<String, Object> reply = new HashMap<String, Object>();
        if (connectorId == BOX_CONNECTOR) {
            String token = UUID.randomUUID().toString();
            int now = (int) (System.currentTimeMillis() / 1000);
            boxTokens.put(token, now);
            reply.put("ACCESS_TOKEN", token);
            reply.put("CURRENT_DATE", now);
            reply.put("MODIFIED_DATE", now);
        }
        return reply;
    }

    /** Forgets the CloudFiles tokens issued so far, as storage does when tokens are revoked. */
    public void revokeCloudFilesTokens() {
        cloudTokens.clear();
    }

    private void serveCloudFiles(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        String container = token == null ? null : cloudTokens.get(token);
        if (container == null || !path.startsWith(container + "/")) {
            send(exchange, 401, "Unauthorized");
        } else {
            send(exchange, CLOUD_FILES.containsKey(path) ? 200 : 404, CLOUD_FILES.getOrDefault(path, "Not Found"));
        }
    }

    private void serveHttps(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (host.equals("api.dropbox.com") && path.equals("/1/oauth2/token_from_oauth1")) {
            // Only the oauth_token and the part of the signature after '&' are checked here; the
            // consumer key and consumer secret that Dropbox also verifies are ignored.
            Matcher oauth1 = Pattern.compile("oauth_token=\"([^\"]*)\".*oauth_signature=\"[^\"&]*&([^\"]*)\"").matcher(auth == null ? "" : auth);
            if (exchange.getRequestMethod().equals("POST") && oauth1.find()
                    && oauth1.group(1).equals(DROPBOX_OAUTH1_TOKEN) && oauth1.group(2).equals(DROPBOX_OAUTH1_SECRET)) {
                String token = UUID.randomUUID().toString();
                dropboxTokens.put(token, true);
                send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "bearer").toString());
            } else {
                send(exchange, 401, "{\"error\": \"invalid oauth1 token\"}");
            }
        } else if (host.equals("api-content.dropbox.com") && path.startsWith("/1/files/auto/")) {
            String file = DROPBOX_FILES.get(path.substring("/1/files/auto/".length()));
            if (!dropboxTokens.containsKey(bearer)) {
                send(exchange, 401, "{\"error\": \"invalid access token\"}");
            } else {
                send(exchange, file == null ? 404 : 200, file == null ? "{\"error\": \"File not found\"}" : file);
            }
        } else if (host.equals("api.box.com") && path.startsWith("/2.0/")) {
            Integer modified = boxTokens.get(bearer);
            if (modified == null || System.currentTimeMillis() / 1000 >= modified + BOX_TOKEN_SECONDS) {
                send(exchange, 401, "");
            } else {
                serveBox(exchange, path.substring(4), query(exchange.getRequestURI().getRawQuery()));
            }
        } else {
            send(exchange, 404, "");
        }
    }

    private void serveBox(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String[] parts = path.split("/");
        JSONArray entries = new JSONArray();
        if (path.equals("/search")) {
            for (String[] item : BOX_ITEMS) {
                // Box search here matches file names exactly, while Box's search API also matches
                // partial names, file content and other fields.
                if (item[2].equals("file") && item[3].equals(query.get("query"))) {
                    JSONArray parents = new JSONArray().put(new JSONObject().put("type", "folder").put("id", "0").put("name", "All Files"));
                    for (String id : parentIds(item[1])) {
                        parents.put(new JSONObject().put("type", "folder").put("id", id).put("name", box(id)[3]));
                    }
                    entries.put(new JSONObject().put("type", "file").put("id", item[0]).put("name", item[3])
                            .put("path_collection", new JSONObject().put("total_count", parents.length()).put("entries", parents)));
                }
            }
        } else if (parts.length == 4 && parts[1].equals("folders") && parts[3].equals("items")) {
            // An unknown folder id gives an empty list with status 200 here, while Box answers a
            // missing folder with 404.
            for (String[] item : BOX_ITEMS) {
                if (item[1].equals(parts[2])) {
                    entries.put(new JSONObject().put("type", item[2]).put("id", item[0]).put("name", item[3]));
                }
            }
        } else if (parts.length == 4 && parts[1].equals("files") && parts[3].equals("content")) {
            // File content comes back directly with status 200, while Box answers a file content
            // request with a 302 redirect to a download URL.
            String[] item = box(parts[2]);
            send(exchange, item == null || item[4] == null ? 404 : 200, item == null || item[4] == null ? "" : item[4]);
            return;
        } else {
            send(exchange, 404, "");
            return;
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < entries.length() && i < offset + limit; ++i) {
            page.put(entries.get(i));
        }
        send(exchange, 200, new JSONObject().put("total_count", entries.length()).put("offset", offset)
                .put("limit", limit).put("entries", page).toString());
    }

    private static String[] box(String id) {
        for (String[] item : BOX_ITEMS) {
            if (item[0].equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The folder ids from below the root down to folderId. */
    private static List<String> parentIds(String folderId) {
        List<String> ids = new java.util.ArrayList<String>();
        for (String id = folderId; !id.equals("0"); id = box(id)[1]) {
            ids.add(0, id);
        }
        return ids;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers a CONNECT to one of the fixed hosts by piping it to the HTTPS server; refuses any other. */
    private void tunnel(Socket client) throws IOException {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1) {
                head.append((char) b);
            }
            String[] request = head.toString().split(" ");
            if (request.length < 2 || !request[0].equals("CONNECT") || !TUNNELED.contains(request[1])) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket("127.0.0.1", https.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                daemon(() -> {
                    server.getInputStream().transferTo(out);
                    c.shutdownOutput();
                });
                in.transferTo(server.getOutputStream());
                server.shutdownOutput();
            }
        }
    }

    private interface Task {
        void run() throws Exception;
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // a closed connection ends its pipe
            }
        }, "cloudmedia");
        thread.setDaemon(true);
        thread.start();
    }
}
