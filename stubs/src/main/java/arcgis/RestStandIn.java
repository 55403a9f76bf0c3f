// Stand-in for a map REST server (geocode, map and KML services): answers the endpoints the in-repo tasks call from a small data set.
package arcgis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Listens on 127.0.0.1 at a free port, takes GET query strings and POST forms alike, and answers
 * by the path's last part, whatever comes before it. Replies are JSON; a request it cannot answer
 * gets an {"error":{code, message}} reply, as such servers send. Hosts fixed in the code reach it
 * as an HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port().
 */
public final class RestStandIn implements Closeable {

    /** Sites of map layer 0: OBJECTID, NAME, KIND, VALUE, x, y (WGS84). */
    static final Object[][] SITES = {
        {1, "North Well", "Well", 12.5, -117.195, 34.057},
        {2, "South Well", "Well", 40.0, -117.190, 34.050},
        {3, "East Tank", "Tank", 75.0, -117.180, 34.055},
        {4, "West Tank", "Tank", 100.0, -117.200, 34.055}};
    /** Inspections related to sites (relationship 0): OBJECTID, SITEID, NOTE, SCORE. */
    static final Object[][] INSPECTIONS = {
        {11, 1, "Pump checked", 8.5}, {12, 1, "Cover replaced", 9.0}, {13, 3, "Leak found", 4.0}};
    /** Geocoder places: Address, City, x, y (WGS84). */
    static final Object[][] PLACES = {
        {"380 New York St", "Redlands", -117.1956, 34.0564},
        {"1 Main St", "Riverside", -117.3961, 33.9806},
        {"100 Main St", "Redlands", -117.1817, 34.0555}};
    /** Map service layers drawn from the sites: id, name, and the site kinds each shows. */
    static final Object[][] LAYERS = {{0, "Sites", "Well", "Tank"}, {1, "Wells", "Well"}, {2, "Tanks", "Tank"}};
    /** 2x2 PNG legend swatches of the two site kinds. */
    static final String[][] SWATCHES = {
        {"Well", "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR4XmNQSDjwH4QZYAwASvQI/SzGquIAAAAASUVORK5CYII="},
        {"Tank", "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR4XmM44KDwH4QZYAwASzQIfXQtAJUAAAAASUVORK5CYII="}};

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, Object> WGS84 = obj("wkid", 4326, "latestWkid", 4326);

    private final HttpServer server;
    private final Map<String, String> fixedReplies = new ConcurrentHashMap<String, String>();
    private final AtomicInteger jobs = new AtomicInteger();

    private RestStandIn(HttpServer server) {
        this.server = server;
    }

    public static RestStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        RestStandIn standIn = new RestStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The server root; services may sit under any path below it. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** From now on, paths ending with pathEnd get body as it is (for parser tests). */
    public void reply(String pathEnd, String body) {
        fixedReplies.put(pathEnd, body);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("REST stand-in at " + start().url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<String, String>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String body = null;
        for (Map.Entry<String, String> e : fixedReplies.entrySet()) {
            if (path.endsWith(e.getKey())) {
                body = e.getValue();
            }
        }
        if (body == null) {
            Object reply;
            try {
                reply = answer(path, params);
            } catch (RuntimeException e) {
                reply = error(400, "Unable to complete operation: " + e.getMessage());
            }
            body = JSON.writeValueAsString(reply);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, Map<String, String> p) throws IOException {
        // The operation is picked by the path's last part alone, so any folder, service or layer
        // before it gets the same answer. An ArcGIS server instead resolves the whole path and
        // answers an unknown service with an error.
        String op = path.substring(path.lastIndexOf('/') + 1);
        if (path.endsWith("/sharing/kml")) {
            return kml(p);
        } else if (path.endsWith("Tiles/submitJob") || path.endsWith("TilesSize/submitJob")) {
            boolean area = p.containsKey("exportExtent") || p.containsKey("areaOfInterest");
            return p.containsKey("levels") && area
                    ? obj("jobId", "j" + jobs.incrementAndGet(), "jobStatus", "esriJobSubmitted")
                    : error(400, "Invalid or missing input parameters.");
        }
        switch (op) {
            case "GeocodeServer":
                return obj("addressFields", Arrays.asList(
                        obj("name", "Address", "alias", "Address", "required", false, "type", "esriFieldTypeString"),
                        obj("name", "City", "alias", "City", "required", false, "type", "esriFieldTypeString")),
                        "spatialReference", WGS84);
            case "findAddressCandidates":
                Map<String, String> address = new LinkedHashMap<String, String>(p);
                // Every parameter but f, outFields and outSR is joined into the search text, so
                // maxLocations limits nothing and candidates always come back in WGS84. ArcGIS
                // findAddressCandidates honours both maxLocations and outSR.
                address.keySet().removeAll(Arrays.asList("f", "outFields", "outSR"));
                return obj("spatialReference", WGS84,
                        "candidates", candidates(String.join(" ", address.values()), 0));
            case "find":
                if (p.containsKey("searchText")) {
                    return obj("results", findSites(p));
                }
                int max = p.containsKey("maxLocations") ? Integer.parseInt(p.get("maxLocations")) : 0;
                List<Object> locations = new ArrayList<Object>();
                for (Map<String, Object> c : candidates(p.get("text"), max)) {
                    locations.add(obj("name", c.get("address"), "extent", c.get("extent"), "feature",
                            obj("geometry", c.get("location"), "attributes", obj("score", c.get("score")))));
                }
                return obj("spatialReference", WGS84, "locations", locations);
            case "reverseGeocode":
                // The distance parameter is ignored here, so the nearest place is returned however
                // far away it is. ArcGIS reverseGeocode searches only within that distance.
                return reverseGeocode(p.get("location"));
            case "geocodeAddresses":
                List<Object> located = new ArrayList<Object>();
                for (JsonNode record : JSON.readTree(p.get("addresses")).path("records")) {
                    JsonNode attributes = record.path("attributes");
                    List<String> values = new ArrayList<String>();
                    attributes.getFields().forEachRemaining(
                            f -> values.add("OBJECTID".equals(f.getKey()) ? "" : f.getValue().asText()));
                    List<Map<String, Object>> best = candidates(String.join(" ", values), 1);
                    Map<String, Object> c = best.isEmpty() ? obj("address", "", "score", 0) : best.get(0);
                    c.put("attributes", obj("ResultID", attributes.path("OBJECTID").asInt()));
                    located.add(c);
                }
                return obj("spatialReference", WGS84, "locations", located);
            case "query":
                return query(p);
            case "queryRelatedRecords":
                return queryRelatedRecords(p);
            case "generateRenderer":
                return classBreaks(JSON.readTree(p.get("classificationDef")), p.get("where"));
            case "legend":
                List<Object> layers = new ArrayList<Object>();
                for (Object[] layer : LAYERS) {
                    List<Object> legend = new ArrayList<Object>();
                    for (String[] swatch : SWATCHES) {
                        if (Arrays.asList(layer).subList(2, layer.length).contains(swatch[0])) {
                            legend.add(obj("label", swatch[0], "imageData", swatch[1], "contentType", "image/png"));
                        }
                    }
                    layers.add(obj("layerId", layer[0], "layerName", layer[1], "legend", legend));
                }
                return obj("layers", layers);
            default:
                return error(404, "Not found: " + path);
        }
    }

    /** Places scored by the share of the request's words found in their address, best first. */
    private static List<Map<String, Object>> candidates(String text, int max) {
        List<String> words = new ArrayList<String>();
        for (String w : (text == null ? "" : text).toLowerCase().split("[\\s,]+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Object[] place : PLACES) {
            String full = place[0] + ", " + place[1];
            List<String> own = Arrays.asList(full.toLowerCase().split("[\\s,]+"));
            long hits = words.stream().filter(own::contains).count();
            if (hits > 0) {
                double x = (Double) place[2];
                double y = (Double) place[3];
                found.add(obj("address", full, "location", obj("x", x, "y", y),
                        "score", (int) (100 * hits / words.size()), "attributes", obj("City", place[1]),
                        "extent", obj("xmin", x - 0.01, "ymin", y - 0.01, "xmax", x + 0.01, "ymax", y + 0.01)));
            }
        }
        found.sort((a, b) -> (Integer) b.get("score") - (Integer) a.get("score"));
        return max > 0 && found.size() > max ? found.subList(0, max) : found;
    }

    /** The place nearest to "x,y" or to a point's JSON. */
    private static Object reverseGeocode(String location) throws IOException {
        double x;
        double y;
        if (location.trim().startsWith("{")) {
            JsonNode point = JSON.readTree(location);
            x = point.path("x").asDouble();
            y = point.path("y").asDouble();
        } else {
            String[] xy = location.split(",");
            x = Double.parseDouble(xy[0].trim());
            y = Double.parseDouble(xy[1].trim());
        }
        Object[] nearest = PLACES[0];
        for (Object[] place : PLACES) {
            if (distance(place, x, y) < distance(nearest, x, y)) {
                nearest = place;
            }
        }
        Map<String, Object> where = obj("x", nearest[2], "y", nearest[3], "spatialReference", WGS84);
        return obj("address", obj("Address", nearest[0], "City", nearest[1]), "location", where);
    }

    private static double distance(Object[] place, double x, double y) {
        return Math.hypot((Double) place[2] - x, (Double) place[3] - y);
    }

    private static Map<String, Object> site(Object[] s) {
        return obj("OBJECTID", s[0], "NAME", s[1], "KIND", s[2], "VALUE", s[3]);
    }

    /** Map service find over the sites' NAME and KIND (or the searchFields given). */
    private static List<Object> findSites(Map<String, String> p) {
        String text = p.get("searchText").toLowerCase();
        boolean contains = !"false".equals(p.get("contains"));
        List<String> fields = p.containsKey("searchFields")
                ? Arrays.asList(p.get("searchFields").split(",")) : Arrays.asList("NAME", "KIND");
        List<Object> results = new ArrayList<Object>();
        String layers = p.getOrDefault("layers", "");
        if (!layers.isEmpty() && !Arrays.asList(layers.split(",")).contains("0")) {
            return results;
        }
        for (Object[] s : SITES) {
            Map<String, Object> attributes = site(s);
            for (String field : fields) {
                String value = String.valueOf(attributes.get(field));
                if (contains ? value.toLowerCase().contains(text) : value.equalsIgnoreCase(text)) {
                    results.add(obj("layerId", 0, "layerName", "Sites", "displayFieldName", "NAME",
                            "foundFieldName", field, "value", value, "attributes", attributes,
                            "geometryType", "esriGeometryPoint", "geometry", obj("x", s[4], "y", s[5])));
                    break;
                }
            }
        }
        return results;
    }

    private static List<Object> siteFields() {
        return Arrays.asList(field("OBJECTID", "esriFieldTypeOID"), field("NAME", "esriFieldTypeString"),
                field("KIND", "esriFieldTypeString"), field("VALUE", "esriFieldTypeDouble"));
    }

    private static Map<String, Object> field(String name, String type) {
        return obj("name", name, "type", type, "alias", name);
    }

    /** Layer query by where, objectIds and text (a NAME part). */
    private static Object query(Map<String, String> p) {
        List<String> ids = p.containsKey("objectIds") ? Arrays.asList(p.get("objectIds").split(",")) : null;
        String text = p.getOrDefault("text", "").toLowerCase();
        List<Object> features = new ArrayList<Object>();
        for (Object[] s : SITES) {
            // The where, objectIds and text are applied, but outFields, outSR and geometry filters
            // are not, so each feature carries all four attributes in WGS84. An ArcGIS layer query
            // returns only the fields asked for, in outSR.
            if ((ids == null || ids.contains(String.valueOf(s[0])))
                    && ((String) s[1]).toLowerCase().contains(text) && meets(site(s), p.get("where"))) {
                features.add("false".equals(p.get("returnGeometry")) ? obj("attributes", site(s))
                        : obj("attributes", site(s), "geometry", obj("x", s[4], "y", s[5])));
            }
        }
        return obj("objectIdFieldName", "OBJECTID", "geometryType", "esriGeometryPoint",
                "spatialReference", WGS84, "fields", siteFields(), "features", features,
                "exceededTransferLimit", false);
    }

    /** Inspections of the sites in objectIds, through relationship 0. */
    private static Object queryRelatedRecords(Map<String, String> p) {
        if (!p.containsKey("objectIds") || !"0".equals(p.getOrDefault("relationshipId", "0"))) {
            return error(400, "objectIds and relationshipId 0 are needed");
        }
        List<Object> groups = new ArrayList<Object>();
        for (String id : p.get("objectIds").split(",")) {
            List<Object> records = new ArrayList<Object>();
            for (Object[] r : INSPECTIONS) {
                if (String.valueOf(r[1]).equals(id)) {
                    records.add(obj("attributes", obj("OBJECTID", r[0], "SITEID", r[1], "NOTE", r[2], "SCORE", r[3])));
                }
            }
            if (!records.isEmpty()) {
                groups.add(obj("objectId", Integer.parseInt(id), "relatedRecords", records));
            }
        }
        return obj("fields", Arrays.asList(field("OBJECTID", "esriFieldTypeOID"),
                field("SITEID", "esriFieldTypeInteger"), field("NOTE", "esriFieldTypeString"),
                field("SCORE", "esriFieldTypeDouble")), "relatedRecordGroups", groups);
    }

    /** Whether a site meets a simple where: none, 1=1, FIELD = value ('text' or a number) or FIELD > n. */
    private static boolean meets(Map<String, Object> site, String where) {
        if (where == null || "1=1".equals(where.replace(" ", ""))) {
            return true;
        }
        // Only a single FIELD = value test, a FIELD > n test or 1=1 is understood here, while
        // ArcGIS layers take a SQL where clause with AND, OR, LIKE and other operators.
        Matcher m = Pattern.compile("\\s*(\\w+)\\s*([=>])\\s*'?([^']*?)'?\\s*").matcher(where);
        if (!m.matches() || !site.containsKey(m.group(1))) {
            throw new IllegalArgumentException("The stand-in only answers FIELD = value, FIELD > n or 1=1");
        }
        Object value = site.get(m.group(1));
        if (">".equals(m.group(2))) {
            return ((Number) value).doubleValue() > Double.parseDouble(m.group(3));
        }
        return value instanceof Number ? ((Number) value).doubleValue() == Double.parseDouble(m.group(3))
                : value.equals(m.group(3));
    }

    /** Equal-interval class breaks of the VALUE field of the sites that meet where. */
    private static Object classBreaks(JsonNode def, String where) {
        // This always makes equal intervals and ignores any classificationMethod. ArcGIS
        // generateRenderer also offers natural breaks, quantile and standard deviation
        // classification.
        int count = def.path("breakCount").asInt();
        if (!"classBreaksDef".equals(def.path("type").getTextValue())
                || !"VALUE".equals(def.path("classificationField").getTextValue()) || count < 1) {
            return error(400, "Only class breaks of VALUE can be made");
        }
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (Object[] s : SITES) {
            if (meets(site(s), where)) {
                min = Math.min(min, (Double) s[3]);
                max = Math.max(max, (Double) s[3]);
            }
        }
        List<Object> infos = new ArrayList<Object>();
        for (int i = 1; i <= count; i++) {
            double low = min + (max - min) * (i - 1) / count;
            double high = min + (max - min) * i / count;
            infos.add(obj("classMaxValue", high, "label", low + " - " + high));
        }
        return obj("type", "classBreaks", "field", "VALUE", "minValue", min, "classBreakInfos", infos);
    }

    /** The KML service: folder 1 holds the wells, folder 2 the tanks; "folder" picks some. */
    private static Object kml(Map<String, String> p) {
        if (!p.containsKey("url")) {
            return error(400, "url is needed");
        }
        List<String> picked = p.containsKey("folder") ? Arrays.asList(p.get("folder").split(","))
                : Arrays.asList("1", "2");
        List<Object> features = new ArrayList<Object>();
        List<Object> infos = new ArrayList<Object>();
        for (Object[] s : SITES) {
            if (picked.contains("Well".equals(s[2]) ? "1" : "2")) {
                features.add(obj("geometry", obj("x", s[4], "y", s[5]), "attributes", obj("id", s[0], "name", s[1])));
                infos.add(obj("id", s[0], "name", s[1], "type", "Placemark"));
            }
        }
        Map<String, Object> layer = obj("layerDefinition", obj("geometryType", "esriGeometryPoint",
                "fields", Arrays.asList(field("id", "esriFieldTypeOID"), field("name", "esriFieldTypeString"))),
                "featureSet", obj("geometryType", "esriGeometryPoint", "features", features),
                "popupInfo", obj("title", "{name}"));
        return obj("featureCollection", obj("layers", Arrays.asList(layer)), "featureInfos", infos,
                "folders", Arrays.asList(obj("id", 1, "name", "Wells"), obj("id", 2, "name", "Tanks")),
                "groundOverlays", new ArrayList<Object>(),
                "networkLinks", Arrays.asList(obj("id", 9, "name", "Updates", "href", p.get("url"))),
                "lookAtExtent", obj("xmin", -117.2, "ymin", 34.05, "xmax", -117.18, "ymax", 34.057,
                        "spatialReference", WGS84), "kmlVersion", "2.2");
    }

    private static Map<String, Object> error(int code, String message) {
        return obj("error", obj("code", code, "message", message, "details", new ArrayList<Object>()));
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void readForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
