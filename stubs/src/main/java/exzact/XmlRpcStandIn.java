// Stand-in for the app's company server (XML-RPC at /exzact/xmlrpc2.php): answers every dalledor.* method over the store in exzact/store.tsv.
package exzact;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

/**
 * Listens on 127.0.0.1 at a free port (plain http, so the app's SSL setting is off) and answers
 * the app's calls with XML-RPC extensions on (nil, i8), as the client sends them. The store is a
 * table of rows per app table, keyed by the app's column names; replies use the same keys:
 * <ul>
 * <li>replies spanning tables (header, page, option list) are arrays of {table name: row};</li>
 * <li>replies of one table (dependencies, users, user pages, user groups, page groups) are arrays of rows;</li>
 * <li>a record is its ZCDataRecord row with IS_LOOKUP and its fields under "ZCDataField" (rows of
 * ELEMENT_ID, FIELD_TYPE, VALUE_TXT or VALUE_NUM); dates are seconds.</li>
 * </ul>
 * Users sign in by user name alone (the password comes encrypted with a key it does not hold); an
 * unknown user gets a fault. Records received get server ids and are kept; updates replace fields
 * and the modified date. The store can be changed while it runs (rows(table)), e.g. to bump a
 * VERSION or drop an assignment. Others may add paths with server().createContext.
 */
public final class XmlRpcStandIn implements Closeable {

    public static final String PATH = "/exzact/xmlrpc2.php";

    private final HttpServer server;
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
    };
    private final Map<String, List<Map<String, Object>>> store = new HashMap<String, List<Map<String, Object>>>();
    /** Server ids of records each user no longer has assigned. */
    private final Map<String, Set<Integer>> removed = new HashMap<String, Set<Integer>>();
    /** Every call as "method user", in order. */
    public final List<String> calls = new ArrayList<String>();
    /** Server ids the app reported as post-processed. */
    public final Set<Integer> postProcessed = new HashSet<Integer>();
    /** The GCM registration id each user's device sent at its last login. */
    public final Map<String, String> registrationIds = new HashMap<String, String>();
    /** Users whose device is ordered wiped: their company info says REMOTE_WIPE 1 until the wipe is acknowledged. */
    public final Set<String> remoteWipes = new HashSet<String>();
    /** The device id each user acknowledged a wipe from. */
    public final Map<String, String> wipedDevices = new HashMap<String, String>();
    public final SsoLoginPage ssoLoginPage = new SsoLoginPage(this);

    private XmlRpcStandIn(HttpServer server) throws IOException {
        this.server = server;
        load();
        ((XmlRpcServerConfigImpl) rpc.getConfig()).setEnabledForExtensions(true);
        // Every method name maps to execute, so a name it does not know reaches its default case
        // and gets a 404 XmlRpcException.
        rpc.setHandlerMapping(name -> this::execute);
    }

    public static XmlRpcStandIn start() throws IOException {
        return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /** Over https (the app's SSL setting on), with the certificate of SsoLoginPage.KEY_STORE. */
    public static XmlRpcStandIn startHttps() throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SsoLoginPage.sslContext()));
        return start(server);
    }

    private static XmlRpcStandIn start(HttpServer server) throws IOException {
        XmlRpcStandIn standIn = new XmlRpcStandIn(server);
        server.createContext(PATH, standIn::handle);
        server.createContext(AttachmentFiles.PATH, new AttachmentFiles());
        server.createContext(SsoLoginPage.PATH, standIn.ssoLoginPage);
        server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        XmlRpcStandIn standIn = start();
        System.out.println("Server stand-in at " + standIn.url() + " (setting serverName = " + standIn.serverName()
                + ", SSL off; users: inspector, surveyor)");
    }

    public HttpServer server() {
        return server;
    }

    /** host:port, the app's serverName setting. */
    public String serverName() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url() {
        return (server instanceof HttpsServer ? "https://" : "http://") + serverName() + PATH;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The live rows of a table. */
    public synchronized List<Map<String, Object>> rows(String table) {
        return store.computeIfAbsent(table, t -> new ArrayList<Map<String, Object>>());
    }

    public synchronized Map<String, Object> row(String table, String column, Object value) {
        for (Map<String, Object> row : rows(table)) {
            if (value.equals(row.get(column))) {
                return row;
            }
        }
        return null;
    }

    private void load() throws IOException {
        InputStream in = XmlRpcStandIn.class.getResourceAsStream("store.tsv");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String serverUrl = url().replace(PATH, "");
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\t");
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                String value = parts[i].substring(eq + 1).replace("{serverUrl}", serverUrl);
                // "7" becomes Integer 7, "-1.5" Double -1.5, and anything else, such as "1e3",
                // stays a String.
                row.put(parts[i].substring(0, eq), value.matches("-?\\d+") ? (Object) Integer.valueOf(value)
                        : value.matches("-?\\d+\\.\\d+") ? (Object) Double.valueOf(value) : value);
            }
            rows(parts[0]).add(row);
        }
        reader.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        final InputStream body = exchange.getRequestBody();
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEnabledForExtensions(true);
        try {
            rpc.execute(config, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return body;
                }

                public OutputStream newOutputStream() {
                    return reply;
                }

                public void close() {
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, reply.size());
        exchange.getResponseBody().write(reply.toByteArray());
        exchange.close();
    }

    private synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
        String method = request.getMethodName().replaceFirst("^dalledor\\.", "");
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        String username = (String) p[0];
        // The call is logged before the user check, so calls from unknown users are listed too.
        calls.add(method + " " + username);
        Map<String, Object> user = null;
        for (Map<String, Object> u : rows("ZCUser")) {
            // A missing IS_GROUP counts as 0 through num; if several rows match, the last one
            // wins.
            if (u.get("USERNAME").equals(username) && !num(u.get("IS_GROUP")).equals(1)) {
                user = u;
            }
        }
        if (user == null) {
            throw new XmlRpcException(401, "Login failed: unknown user " + username);
        }
        switch (method) {
            case "login35":
                registrationIds.put(username, (String) p[3]);
                return Boolean.TRUE;
            case "logout":
                return Boolean.TRUE;
            case "postProcessingRemoteWipe":
                // Only the first -901 acknowledgement of a pending wipe records the device, since
                // remove returns false afterwards.
                if (num(p[3]).equals(-901) && remoteWipes.remove(username)) {
                    wipedDevices.put(username, (String) p[2]);
                }
                return Boolean.TRUE;
            case "getCompanyInfoForUser77": {
                // A copy of the first company row, so setting REMOTE_WIPE does not change the
                // store.
                Map<String, Object> info = new HashMap<String, Object>(rows("ZCCompanyInfo").get(0));
                info.put("REMOTE_WIPE", remoteWipes.contains(username) ? 1 : 0);
                return info;
            }
            case "getHeaderForUser50":
                return header(username, num(user.get("ID")));
            case "getPage50":
                return page(num(p[3]));
            case "getDependencyMapforPage50":
                return dependencies(num(p[2]));
            case "getOptionList50":
                return optionList(num(p[2]));
            case "getRecord55":
                return record(row("ZCDataRecord", "SERVER_ID", num(p[4])));
            case "getRecords45": {
                List<Object> records = new ArrayList<Object>();
                for (Object id : (Object[]) p[4]) {
                    records.add(record(row("ZCDataRecord", "SERVER_ID", num(id))));
                }
                return records.toArray();
            }
            case "getLookupHeaderForUser45":
                return lookupHeader((Object[]) p[2]);
            case "newRecord51":
                return newRecord(p);
            case "updateRecord51":
                return updateRecord(p);
            case "removeRecordAssignments45":
                for (Object id : (Object[]) p[3]) {
                    removed.computeIfAbsent(username, u -> new HashSet<Integer>()).add(num(id));
                }
                return Boolean.TRUE;
            case "postProcessingForRecords":
                for (Object id : (Object[]) p[2]) {
                    postProcessed.add(num(id));
                }
                return Boolean.TRUE;
            case "getUserArray75":
                return rowsWithIds("ZCUser", (Object[]) p[2]);
            case "getUserPageArray":
                return rowsWithIds("ZCUserPage", (Object[]) p[2]);
            case "getUserGroupArray":
                return rowsWithIds("ZCUserGroup", (Object[]) p[2]);
            case "getPageGroupArray":
                return rowsWithIds("ZCPageGroup", (Object[]) p[2]);
            case "getMediaConnectorToken":
                return cloudmedia.CloudMedia.get().mediaConnectorToken(num(p[2]));
            case "getPrivateCloudFilesToken":
                return cloudmedia.CloudMedia.get().privateCloudFilesToken((String) p[2], (String) p[3]);
            default:
                throw new XmlRpcException(404, "No such method: " + request.getMethodName());
        }
    }

    /** Pages of the user (directly, through the user's groups, through page groups). */
    private Set<Integer> pagesOf(Integer userId) {
        Set<Integer> owners = new HashSet<Integer>(Arrays.asList(userId));
        for (Map<String, Object> ug : rows("ZCUserGroup")) {
            if (userId.equals(ug.get("USER_ID"))) {
                owners.add(num(ug.get("GROUP_ID")));
            }
        }
        Set<Integer> pages = new HashSet<Integer>();
        for (Map<String, Object> up : rows("ZCUserPage")) {
            if (owners.contains(num(up.get("USERID")))) {
                pages.add(num(up.get("PAGEID")));
                for (Map<String, Object> pg : rows("ZCPageGroup")) {
                    if (up.get("PAGEID").equals(pg.get("GROUP_ID"))) {
                        pages.add(num(pg.get("PAGE_ID")));
                    }
                }
            }
        }
        // Example: user 5 in group 9 with a ZCUserPage row (9, 40), where 40 groups pages 41 and
        // 42, gives {40, 41, 42}; if 40 is no ZCPage id, retainAll leaves {41, 42}.
        pages.retainAll(ids("ZCPage", "ID"));
        return pages;
    }

    private Object[] header(String username, Integer userId) {
        List<Object> entries = new ArrayList<Object>();
        Set<Integer> pages = pagesOf(userId);
        Set<Integer> optionLists = new HashSet<Integer>();
        for (Map<String, Object> page : rows("ZCPage")) {
            if (pages.contains(num(page.get("ID")))) {
                entries.add(map("ZCPage", map("ID", page.get("ID"), "VERSION", page.get("VERSION"))));
            }
        }
        for (Map<String, Object> element : rows("ZCElement")) {
            if (pages.contains(num(element.get("PAGE_ID"))) && element.get("OPTION_LIST_ID") != null) {
                optionLists.add(num(element.get("OPTION_LIST_ID")));
            }
        }
        for (Map<String, Object> list : rows("ZCOptionList")) {
            if (optionLists.contains(num(list.get("OPTION_LIST_ID")))) {
                entries.add(map("ZCOptionList", map("OPTION_LIST_ID", list.get("OPTION_LIST_ID"), "VERSION", list.get("VERSION"))));
            }
        }
        // The default set is not stored, so a user with no removals leaves removed unchanged.
        Set<Integer> gone = removed.getOrDefault(username, new HashSet<Integer>());
        for (Map<String, Object> record : rows("ZCDataRecord")) {
            Integer pageId = num(record.get("PAGE_ID"));
            // Records of lookup pages are left out here; lookupHeader reports them.
            if (pages.contains(pageId) && !isLookup(pageId) && !gone.contains(num(record.get("SERVER_ID")))) {
                entries.add(map("ZCDataRecord", map("SERVER_ID", record.get("SERVER_ID"), "PAGE_ID", pageId)));
            }
        }
        for (String table : new String[] {"ZCUser", "ZCUserPage", "ZCUserGroup", "ZCPageGroup"}) {
            for (Integer id : ids(table, "ID")) {
                entries.add(map(table, map("ID", id)));
            }
        }
        return entries.toArray();
    }

    private Object[] page(Integer pageId) {
        List<Object> entries = new ArrayList<Object>();
        entries.add(map("ZCPage", new HashMap<String, Object>(row("ZCPage", "ID", pageId))));
        for (String table : new String[] {"ZCElement", "ZCPageLabel", "ZCElementLabel"}) {
            for (Map<String, Object> row : rows(table)) {
                if (pageId.equals(row.get("PAGE_ID"))) {
                    entries.add(map(table, new HashMap<String, Object>(row)));
                }
            }
        }
        return entries.toArray();
    }

    private Object[] dependencies(Integer pageId) {
        List<Object> result = new ArrayList<Object>();
        for (Map<String, Object> dependency : rows("ZCElementDependency")) {
            Map<String, Object> parent = row("ZCElement", "ID", dependency.get("PARENT_ELEMENT_ID"));
            if (parent != null && pageId.equals(parent.get("PAGE_ID"))) {
                result.add(new HashMap<String, Object>(dependency));
            }
        }
        return result.toArray();
    }

    private Object[] optionList(Integer listId) {
        List<Object> entries = new ArrayList<Object>();
        for (String table : new String[] {"ZCOptionList", "ZCOptions", "ZCOptionsLabel"}) {
            for (Map<String, Object> row : rows(table)) {
                if (listId.equals(row.get("OPTION_LIST_ID"))) {
                    entries.add(map(table, new HashMap<String, Object>(row)));
                }
            }
        }
        return entries.toArray();
    }

    private Map<String, Object> record(Map<String, Object> stored) throws XmlRpcException {
        if (stored == null) {
            throw new XmlRpcException(404, "No such record");
        }
        Map<String, Object> record = new HashMap<String, Object>(stored);
        record.keySet().retainAll(Arrays.asList("SERVER_ID", "PAGE_ID", "NAME", "CREATED_DATE", "MODIFIED_DATE",
                "CREATED_LOCATION", "MODIFIED_LOCATION", "PARENT_SERVER_ID", "PARENT_ELEMENT_ID", "JAVASCRIPT_STATE"));
        record.put("IS_LOOKUP", isLookup(num(stored.get("PAGE_ID"))) ? 1 : 0);
        List<Object> fields = new ArrayList<Object>();
        for (Map<String, Object> field : rows("ZCDataField")) {
            if (stored.get("SERVER_ID").equals(field.get("RECORD_ID"))) {
                Map<String, Object> copy = new HashMap<String, Object>(field);
                copy.remove("RECORD_ID");
                copy.remove("Value");
                copy.remove("Ext");
                fields.add(copy);
            }
        }
        record.put("ZCDataField", fields.toArray());
        return record;
    }

    /** Rows [pageId, latest modified date, count at it, count older] give the lookups to fetch again. */
    private Object[] lookupHeader(Object[] pages) {
        List<Object> result = new ArrayList<Object>();
        for (Object o : pages) {
            Object[] page = (Object[]) o;
            // Long division drops the milliseconds before widening: 1500 ms gives 1.0 seconds.
            double latest = ((Date) page[1]).getTime() / 1000;
            int atLatest = 0;
            int older = 0;
            for (Map<String, Object> record : rows("ZCDataRecord")) {
                if (page[0].equals(record.get("PAGE_ID"))) {
                    double modified = ((Number) record.get("MODIFIED_DATE")).doubleValue();
                    atLatest += modified == latest ? 1 : 0;
                    older += modified < latest ? 1 : 0;
                }
            }
            for (Map<String, Object> record : rows("ZCDataRecord")) {
                if (page[0].equals(record.get("PAGE_ID"))) {
                    double modified = ((Number) record.get("MODIFIED_DATE")).doubleValue();
                    // Example: the app reports 3 records at its latest date T and 10 older; if the
                    // store has 11 older, the older count differs and every record of the page is
                    // returned, while matching counts return only records newer than T.
                    if (modified > latest || num(page[3]) != older
                            || (modified == latest && num(page[2]) != atLatest)) {
                        result.add(map("SERVER_ID", record.get("SERVER_ID"), "PAGE_ID", page[0]));
                    }
                }
            }
        }
        return result.toArray();
    }

    private Object newRecord(Object[] p) {
        Integer serverId = 1;
        for (Integer id : ids("ZCDataRecord", "SERVER_ID")) {
            // One more than the highest id so far, or 1 for an empty table: ids {3, 7} give 8.
            serverId = Math.max(serverId, id + 1);
        }
        Integer parentServerId = num(p[7]);
        // Matched by the parent's local id p[4] and the device p[11]; the last match wins, and
        // with none the parent stays 0.
        if (parentServerId == 0 && num(p[4]) > 0) {
            // a parent uploaded before this child was made: found by the device's own record id
            for (Map<String, Object> r : rows("ZCDataRecord")) {
                if (p[4].equals(r.get("LOCAL_ID")) && p[11].equals(r.get("DEVICE_ID"))) {
                    parentServerId = num(r.get("SERVER_ID"));
                }
            }
        }
        Map<String, Object> record = map("SERVER_ID", serverId, "PAGE_ID", p[6], "NAME", p[10],
                "CREATED_DATE", seconds(p[12]), "CREATED_LOCATION", p[13], "MODIFIED_DATE", seconds(p[14]),
                "MODIFIED_LOCATION", p[15], "PARENT_SERVER_ID", parentServerId, "PARENT_ELEMENT_ID", p[9],
                "JAVASCRIPT_STATE", p[19], "LOCAL_ID", p[3], "DEVICE_ID", p[11], "USERNAME", p[0]);
        rows("ZCDataRecord").add(record);
        storeFields(serverId, (Object[]) p[16]);
        return map("SERVER_ID", serverId, "ID", p[3]);
    }

    private Object updateRecord(Object[] p) throws XmlRpcException {
        Map<String, Object> record = row("ZCDataRecord", "SERVER_ID", num(p[5]));
        if (record == null) {
            throw new XmlRpcException(404, "No such record: " + p[5]);
        }
        record.put("MODIFIED_DATE", seconds(p[8]));
        record.put("MODIFIED_LOCATION", p[9]);
        record.put("JAVASCRIPT_STATE", p[11]);
        // Fields are replaced as a whole, so a field the app does not send again is dropped.
        rows("ZCDataField").removeIf(f -> record.get("SERVER_ID").equals(f.get("RECORD_ID")));
        storeFields(num(p[5]), (Object[]) p[10]);
        return map("SERVER_ID", p[5], "ID", p[3]);
    }

    /** Keeps each field as sent ({ElementId, Value, Ext}) and as the app's column values. */
    private void storeFields(Integer serverId, Object[] fields) {
        for (Object o : fields) {
            Map<?, ?> sent = (Map<?, ?>) o;
            Object value = sent.get("Value");
            Map<String, Object> field = map("RECORD_ID", serverId, "ELEMENT_ID", sent.get("ElementId"),
                    "Value", value, "Ext", sent.get("Ext"));
            Map<String, Object> element = row("ZCElement", "ID", sent.get("ElementId"));
            if (element != null && num(element.get("DATA_TYPE")) == 44) {
                // a location element's value is the app's ESRI text
                field.put("FIELD_TYPE", 6);
                field.put("VALUE_TXT", value);
            } else if (value instanceof Date) {
                field.put("FIELD_TYPE", 2);
                field.put("VALUE_NUM", seconds(value));
            } else if (value instanceof Number) {
                field.put("FIELD_TYPE", 1);
                field.put("VALUE_NUM", ((Number) value).doubleValue());
            } else if (value instanceof String) {
                field.put("FIELD_TYPE", 0);
                field.put("VALUE_TXT", value);
            } else {
                // Any other value, such as null, gets type 4 with neither VALUE_TXT nor VALUE_NUM.
                field.put("FIELD_TYPE", 4);
            }
            rows("ZCDataField").add(field);
        }
    }

    private boolean isLookup(Integer pageId) {
        Map<String, Object> page = row("ZCPage", "ID", pageId);
        return page != null && num(page.get("IS_LOOKUP")) == 1;
    }

    private Object[] rowsWithIds(String table, Object[] ids) {
        List<Object> result = new ArrayList<Object>();
        for (Object id : ids) {
            Map<String, Object> row = row(table, "ID", num(id));
            if (row != null) {
                result.add(new HashMap<String, Object>(row));
            }
        }
        return result.toArray();
    }

    private Set<Integer> ids(String table, String column) {
        Set<Integer> ids = new HashSet<Integer>();
        for (Map<String, Object> row : rows(table)) {
            ids.add(num(row.get(column)));
        }
        return ids;
    }

    private static Integer num(Object o) {
        // Null counts as 0, and a Double is truncated: 3.9 gives 3.
        return o == null ? 0 : ((Number) o).intValue();
    }

    private static Double seconds(Object date) {
        return (double) (((Date) date).getTime() / 1000);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys and values must alternate, keys being Strings.
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
