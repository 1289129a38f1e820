// Stand-in for the vendor back-end (endpoint manager, service.asmx, profile and dispatch services):
// TLS on 127.0.0.1:443, state in memory seeded from stubs/server/seed.json.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static final String SEED = "stubs/server/seed.json", KEY_STORE = "target/standin/server.p12";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static HttpsServer server;
    private static ExecutorService executor;
    private static JsonObject data;
    private static final Map<Integer, String> assignees = new HashMap<>();
    private static final List<JsonObject> scans = new ArrayList<>();
    private static final Map<String, JsonObject> locations = new HashMap<>();

    private record Reply(int code, String body) {}

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in back-end on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Starts serving; the state is seeded on the first start and kept across stop/start. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            if (data == null) reset();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keyStore.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StandInServer::handle);
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.start();
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("stand-in did not start", e);
        }
    }

    /** Stops serving (the back-end is "down"); the state stays. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** Back to the seeded state: no uploads, no locations. */
    public static synchronized void reset() {
        try (FileReader reader = new FileReader(SEED, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        assignees.clear();
        for (JsonElement job : data.getAsJsonArray("jobs")) {
            String user = job.getAsJsonObject().remove("AssignedTo").getAsString();
            assignees.put(job.getAsJsonObject().get("JobID").getAsInt(), user);
        }
        scans.clear();
        locations.clear();
    }

    /** Assigns the job to the user; null or "" unassigns it. */
    public static synchronized void assignJob(int jobId, String user) {
        assignees.put(jobId, user == null ? "" : user);
    }

    /** Sets one field of the job and moves its LastModifiedDatetime on. */
    public static synchronized void changeJob(int jobId, String field, String value) {
        JsonObject job = job(jobId);
        job.addProperty(field, value);
        touch(job);
    }

    /** The live company settings that getCompanyDetailsV13 serves. */
    public static synchronized JsonObject company() {
        return data.getAsJsonObject("company");
    }

    /** Copies of the uploads so far, each {"path": method name, "body": request JSON}. */
    public static synchronized List<JsonObject> scans() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject scan : scans) copy.add(scan.deepCopy());
        return copy;
    }

    /** The last UpdateLocation of the user as {"Lat","Lon","Speed"}, or null. */
    public static synchronized JsonObject lastLocation(String user) {
        return locations.get(user.toLowerCase());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            synchronized (StandInServer.class) {
                reply = route(exchange, in);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "{\"Message\":\"There was an error processing the request.\",\"ExceptionMessage\":"
                    + new JsonPrimitive(e.toString()) + "}");
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // One request per connection, so no client keeps a connection that a stop of the stand-in broke.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(reply.code(), bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Reply route(HttpExchange exchange, JsonObject in) {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if (target != null) return ok(AwsStandIn.call(target, in));
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/api/Mobile/") && method.equals("GetEndPoint")) {
            JsonObject user = user(string(in, "UserName"), null);
            JsonObject out = new JsonObject();
            out.addProperty("ErrorStatus", user == null ? "Unknown user" : "");
            out.addProperty("EndPointInformation", user == null ? "" : user.get("Endpoint").getAsString());
            return ok(out.toString());
        }
        if (path.startsWith("/api/rest/Profile/") && method.equals("ProfileInfo")) {
            return user(string(in, "username"), string(in, "password")) == null
                    ? new Reply(401, "") : ok(data.get("profile").toString());
        }
        if (path.startsWith("/service.asmx/")) return asmx(method, in);
        if (path.startsWith("/api/dispatch/mobilev5/")) {
            JsonObject user = basicAuthUser(exchange.getRequestHeaders().getFirst("Authorization"));
            return user == null ? new Reply(401, "")
                    : dispatch(method, user.get("UserName").getAsString(), query(exchange.getRequestURI().getRawQuery()), in);
        }
        return new Reply(404, "");
    }

    private static Reply asmx(String method, JsonObject in) {
        switch (method) {
            case "login":
                return d(user(string(in, "name"), string(in, "pass")) != null ? "Success" : "Fail");
            case "getCompanyDetailsV13":
                return d(company().toString());
            case "GetItemStatus":
                return d(itemStatus(in.getAsJsonArray("CarrierRefOrItemBarcodes")).toString());
            case "GetNearestRetailLocations":
                return d(nearest(in.get("Lat").getAsDouble(), in.get("Lon").getAsDouble()).toString());
            case "shipmentPhoto":
            case "shipmentPhotoV2":
            case "shipmentItems":
                store(method, in);
                return d("Saved");
            default:
                if (!method.startsWith("AddUpdateShipmentItemBR")) return new Reply(404, "");
                if (string(in, "statusid").isEmpty()) return d("Failed");
                store(method, in);
                applyScan(in);
                return d("Saved");
        }
    }

    private static Reply dispatch(String method, String user, Map<String, String> query, JsonObject in) {
        switch (method) {
            case "JobIsAssignedToMe": {
                JsonObject job = jobFor(query.get("CarrierRefOrBarcode"));
                String assignee = job == null ? "" : assignees.get(job.get("JobID").getAsInt());
                return ok(assignee.isEmpty() ? "0" : assignee.equalsIgnoreCase(user) ? "1" : "2");
            }
            case "GetAssignedJobList": {
                JsonArray jobs = new JsonArray();
                for (JsonElement job : data.getAsJsonArray("jobs")) {
                    if (user.equalsIgnoreCase(assignees.get(job.getAsJsonObject().get("JobID").getAsInt()))) jobs.add(job);
                }
                return ok(jobs.toString());
            }
            case "UpdateLocation": {
                JsonObject location = new JsonObject();
                for (String key : new String[]{"Lat", "Lon", "Speed"}) location.addProperty(key, Double.parseDouble(query.get(key)));
                locations.put(user.toLowerCase(), location);
                return ok("true");
            }
            case "AddItemsToJob": {
                JsonObject job = job(in.get("JobId").getAsInt());
                if (job == null) return new Reply(404, "");
                store(method, in);
                JsonArray items = job.getAsJsonArray("Items");
                for (JsonElement added : in.getAsJsonArray("ItemsToAdd")) {
                    JsonObject a = added.getAsJsonObject();
                    if (hasItem(job, string(a, "Barcode"))) continue;
                    JsonObject item = new JsonObject();
                    for (String key : new String[]{"ItemNo", "Barcode", "WGT", "UOMW"}) item.add(key, a.get(key));
                    items.add(item);
                }
                touch(job);
                return ok("true");
            }
            case "GetConfig": {
                JsonObject config = new JsonObject();
                config.add("Hubs", data.get("hubs"));
                return ok(config.toString());
            }
            default:
                return new Reply(404, "");
        }
    }

    /** One entry per shipment asked for, ScannedBarcodes holding the asked barcodes; unknown ones are "New". */
    private static JsonArray itemStatus(JsonArray barcodes) {
        JsonArray out = new JsonArray();
        Map<JsonObject, JsonObject> byShipment = new IdentityHashMap<>();
        for (JsonElement element : barcodes) {
            String barcode = element.getAsString();
            JsonObject shipment = shipmentFor(barcode);
            JsonObject entry = shipment == null ? null : byShipment.get(shipment);
            if (entry == null) {
                entry = shipment == null ? newShipment(barcode, "New") : shipment.deepCopy();
                entry.add("ScannedBarcodes", new JsonArray());
                out.add(entry);
                if (shipment != null) byShipment.put(shipment, entry);
            }
            entry.getAsJsonArray("ScannedBarcodes").add(barcode);
        }
        return out;
    }

    /** A ScanV* upload: each ItemsParams entry's shipment and item exist afterwards, the shipment takes the code's status. */
    private static void applyScan(JsonObject scan) {
        if (!scan.has("ItemsParams") || !scan.get("ItemsParams").isJsonArray()) return;
        String code = string(scan, "statusid");
        String status = data.getAsJsonArray("deliveredCodes").contains(scan.get("statusid")) ? "Delivered" : codeName(code);
        for (JsonElement element : scan.getAsJsonArray("ItemsParams")) {
            JsonObject param = element.getAsJsonObject();
            String ref = string(param, "CarrierRef"), barcode = string(param, "Barcode");
            JsonObject shipment = null;
            for (JsonElement s : data.getAsJsonArray("shipments")) {
                if (ref.equals(string(s.getAsJsonObject(), "CarrierRef"))) shipment = s.getAsJsonObject();
            }
            if (shipment == null) {
                shipment = newShipment(ref, status);
                data.getAsJsonArray("shipments").add(shipment);
            }
            shipment.addProperty("Status", status);
            if (hasItem(shipment, barcode)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("Barcode", barcode);
            item.addProperty("ItemStatusID", "0");
            item.addProperty("CODAmount", 0);
            item.add("Options", param.has("ShipmentOptions") ? param.get("ShipmentOptions") : new JsonArray());
            item.addProperty("IsContainer", false);
            shipment.getAsJsonArray("Items").add(item);
        }
    }

    private static String codeName(String code) {
        for (JsonElement category : company().getAsJsonArray("Categories")) {
            for (JsonElement c : category.getAsJsonObject().getAsJsonArray("Codes")) {
                if (code.equals(string(c.getAsJsonObject(), "Code"))) return string(c.getAsJsonObject(), "Name");
            }
        }
        return code;
    }

    private static JsonArray nearest(double lat, double lon) {
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("retailLocations")) {
            JsonObject location = element.getAsJsonObject().deepCopy();
            double km = distanceKm(lat, lon, location.get("Lat").getAsDouble(), location.get("Lon").getAsDouble());
            location.addProperty("Distance", Math.round(km * 10) / 10.0);
            sorted.add(location);
        }
        sorted.sort((a, b) -> Double.compare(a.get("Distance").getAsDouble(), b.get("Distance").getAsDouble()));
        JsonArray out = new JsonArray();
        sorted.forEach(out::add);
        return out;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject newShipment(String ref, String status) {
        JsonObject shipment = new JsonObject();
        shipment.addProperty("CarrierRef", ref);
        shipment.addProperty("Status", status);
        shipment.add("Items", new JsonArray());
        return shipment;
    }

    private static JsonObject shipmentFor(String barcode) {
        return holder(data.getAsJsonArray("shipments"), barcode);
    }

    private static JsonObject jobFor(String barcode) {
        return holder(data.getAsJsonArray("jobs"), barcode);
    }

    /** The entry whose CarrierRef or one of whose Items' Barcode equals the barcode. */
    private static JsonObject holder(JsonArray entries, String barcode) {
        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            if (string(entry, "CarrierRef").equals(barcode) || hasItem(entry, barcode)) return entry;
        }
        return null;
    }

    private static boolean hasItem(JsonObject entry, String barcode) {
        for (JsonElement item : entry.getAsJsonArray("Items")) {
            if (string(item.getAsJsonObject(), "Barcode").equals(barcode)) return true;
        }
        return false;
    }

    private static JsonObject job(int jobId) {
        for (JsonElement job : data.getAsJsonArray("jobs")) {
            if (job.getAsJsonObject().get("JobID").getAsInt() == jobId) return job.getAsJsonObject();
        }
        return null;
    }

    /** LastModifiedDatetime goes to now, at least one second past its old value. */
    private static void touch(JsonObject job) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        LocalDateTime old = LocalDateTime.parse(string(job, "LastModifiedDatetime"), DATE);
        job.addProperty("LastModifiedDatetime", (now.isAfter(old) ? now : old.plusSeconds(1)).format(DATE));
    }

    private static void store(String method, JsonObject body) {
        JsonObject scan = new JsonObject();
        scan.addProperty("path", method);
        scan.add("body", body);
        scans.add(scan);
    }

    private static JsonObject user(String name, String password) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (string(user, "UserName").equalsIgnoreCase(name)
                    && (password == null || string(user, "Password").equals(password))) return user;
        }
        return null;
    }

    private static JsonObject basicAuthUser(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 ? user(credentials[0], credentials[1]) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Reply d(String value) {
        JsonObject out = new JsonObject();
        out.addProperty("d", value);
        return ok(out.toString());
    }

    private static Reply ok(String body) {
        return new Reply(200, body);
    }
}
