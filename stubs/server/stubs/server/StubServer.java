package stubs.server;

import com.garvanix.cmromdownloader.models.Change;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import unnamed.CommentApi;
import unnamed.JsonKeys;

/**
 * Stand-in for every web host the app contacts (not the real services): one HTTPS server on
 * 127.0.0.1:443 and one plain HTTP server on 127.0.0.1:80, dispatching on the Host header, serving
 * only the data a test or the start hands it through the methods below and doing each call's work:
 * <ul>
 * <li>download.lineageos.org: GET /api/v1/&lt;device&gt;/&lt;releaseType&gt;/&lt;any&gt; (builds list
 * {response:[{filename, version, datetime, url, id, size}]}, id = MD5 of the zip) and the zips at
 * /builds/full/&lt;device&gt;/&lt;filename&gt;.</li>
 * <li>logs.downloader.example: GET /api/changes/&lt;device&gt;/&lt;date&gt; (the device's changes
 * updated at or after that date in seconds, newest first; 0 gives all), /supported_lineage_versions.txt,
 * /api/devices/&lt;version&gt; (or the not-supported errormsg), /api/comments/&lt;device&gt;/&lt;build&gt;
 * (comment count).</li>
 * <li>downloader.example: GET /cmdownloader/&lt;device&gt;/v2/&lt;name&gt;.info (base64 JSON
 * {in, out, update} + a 684-character SHA512withRSA signature made with this server's own key, which the
 * app's embedded key refuses), the delta files beside them, POST .../logs_api/v2/purge_cache_file.php.</li>
 * <li>ratings.example: POST {/cmdownloader,/app}/logs_api/v2/ratings_get_ratings.php, ratings_insert.php,
 * ratings_modify.php; bodies "payload///hash(payload + salt)" checked with CommentApi.hash.</li>
 * </ul>
 * The JVM must resolve those names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/hosts/hosts) and trust
 * stubs/hosts/stubserver.p12 (-Djavax.net.ssl.trustStore=..., password "stubserver"); this server
 * serves that key store's key. One server at a time per JVM: stop() it when the test ends (@After).
 */
public class StubServer {

    public static final String KEY_STORE = "stubs/hosts/stubserver.p12";
    public static final String KEY_STORE_PASSWORD = "stubserver";
    static final String RATINGS_SALT = "SIGNING_SALT_PLACEHOLDER";     // RatingsApi.signPayload
    static final String PURGE_SALT = "REPLACE_WITH_SALT";              // LineageUpdateHelper.buildPurgeCacheBody
    static final String NOT_SUPPORTED = "Specified LineageOS version not supported";
    private static KeyPair signingKey;

    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Gson gson = new Gson();

    private final List<JsonObject> builds = new ArrayList<>();            // each with "device", "releaseType"
    private final Map<String, byte[]> files = new LinkedHashMap<>();      // "host/path" -> bytes
    private final Map<String, List<JsonObject>> changes = new LinkedHashMap<>();
    private final Map<String, TreeSet<String>> supportedDevices = new LinkedHashMap<>(); // version -> devices
    private final List<int[]> ratings = new ArrayList<>();                // {id, general, stability, battery, performance}
    private final List<String> ratingBuilds = new ArrayList<>();          // build of each rating row
    private final Map<String, Integer> comments = new LinkedHashMap<>();
    private final List<String> purges = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    private int nextRatingId = 1;

    /** Starts on 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP). Call stop() when done. */
    public static StubServer start() throws IOException {
        return start(443, 80);
    }

    public static StubServer start(int httpsPort, int httpPort) throws IOException {
        return new StubServer(httpsPort, httpPort);
    }

    private StubServer(int httpsPort, int httpPort) throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        https = HttpsServer.create(new InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        http = HttpServer.create(new InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), httpPort), 50);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        // the dispatcher threads take the daemon flag of the thread that starts them: a forgotten
        // stop() then does not keep the JVM alive
        Thread starter = new Thread(() -> {
            https.start();
            http.start();
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    private static SSLContext sslContext() throws IOException {
        try {
            String path = System.getProperty("javax.net.ssl.trustStore", KEY_STORE);
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", KEY_STORE_PASSWORD).toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            // the first provider's TLS: the JDK's, or Conscrypt once Robolectric has put it first
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            // sets up the provider's TLS tables now, while its own algorithms come first (the JDK's
            // fail to set up once Robolectric has put Conscrypt ahead of them)
            context.createSSLEngine();
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---- data a test or the start hands in ----

    /** A build of the device's builds list; returns the URL its zip is served at. */
    public synchronized String addBuild(String device, String releaseType, String filename, String version,
                                        long datetime, byte[] zip) {
        String url = "https://download.lineageos.org/builds/full/" + device + "/" + filename;
        JsonObject build = new JsonObject();
        build.addProperty("device", device);
        build.addProperty("releaseType", releaseType);
        build.addProperty("filename", filename);
        build.addProperty("version", version);
        build.addProperty("datetime", datetime);
        build.addProperty("url", url);
        build.addProperty("id", hex("MD5", zip));
        build.addProperty("size", zip.length);
        builds.add(build);
        files.put(hostPath(url), zip);
        return url;
    }

    /** A mirror serving other bytes at a build's URL than the builds list describes (a damaged zip). */
    public synchronized void replaceFile(String url, byte[] bytes) {
        files.put(hostPath(url), bytes);
    }

    /** A change of the device's changelog, in the fields the app's Change reads. */
    public synchronized void addChange(String device, Change change) {
        changes.computeIfAbsent(device, d -> new ArrayList<>()).add(gson.toJsonTree(change).getAsJsonObject());
    }

    /** updated is "yyyy-MM-dd HH:mm:ss" in UTC. */
    public void addChange(String device, String project, String subject, String updated, String info, String shortId) {
        Change change = new Change();
        change.project = project;
        change.subject = subject;
        change.updated = updated;
        change.info = info;
        change.short_id = shortId;
        addChange(device, change);
    }

    /** A version listed in supported_lineage_versions.txt; with no device added it answers not supported. */
    public synchronized void addSupportedVersion(String version) {
        supportedDevices.computeIfAbsent(version, v -> new TreeSet<>());
    }

    public synchronized void addSupportedDevice(String version, String device) {
        supportedDevices.computeIfAbsent(version, v -> new TreeSet<>()).add(device);
    }

    /** One link of the device's delta chain: its .info (named after inName) and the delta file. */
    public synchronized void addDelta(String device, String inName, long inSize, String inSha256,
                                      String outName, long outSize, String outSha256, String deltaName, byte[] delta) {
        JsonObject info = new JsonObject();
        info.add("in", part(inName, inSize, inSha256));
        info.add("out", part(outName, outSize, outSha256));
        info.add("update", part(deltaName, delta.length, hex("SHA-256", delta)));
        String json = info.toString();
        String body = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)) + sign(json);
        String dir = "downloader.example/cmdownloader/" + device + "/v2/";
        files.put(dir + inName.toLowerCase(Locale.ROOT).replaceAll("\\.zip$", "") + ".info", body.getBytes(StandardCharsets.UTF_8));
        files.put(dir + deltaName, delta);
    }

    /** The same, with sizes and SHA-256s computed from the two builds' bytes. */
    public void addDelta(String device, String inName, byte[] inZip, String outName, byte[] outZip,
                         String deltaName, byte[] delta) {
        addDelta(device, inName, inZip.length, hex("SHA-256", inZip), outName, outZip.length, hex("SHA-256", outZip),
                deltaName, delta);
    }

    public synchronized void addComment(String device, String buildName) {
        comments.merge(device + "/" + buildName.toLowerCase(Locale.ROOT), 1, Integer::sum);
    }

    /** Every later request to host answers this HTTP status (500, 404, ...); 0 serves again. */
    public synchronized void failHost(String host, int status) {
        if (status == 0) failures.remove(host); else failures.put(host, status);
    }

    /** Rating rows kept for the build: {id, general, stability, battery, performance}. */
    public synchronized List<int[]> ratings(String build) {
        List<int[]> rows = new ArrayList<>();
        for (int i = 0; i < ratings.size(); i++) {
            if (ratingBuilds.get(i).equalsIgnoreCase(build)) rows.add(ratings.get(i).clone());
        }
        return rows;
    }

    /** "version device" of each purge_cache_file.php call with a valid hash. */
    public synchronized List<String> purges() {
        return new ArrayList<>(purges);
    }

    /** "METHOD scheme://host/path" of every request served so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- serving ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object[] answer;
            synchronized (this) {
                requests.add(method + " " + (exchange instanceof HttpsExchange ? "https" : "http")
                        + "://" + host + path);
                Integer failure = failures.get(host);
                answer = failure != null ? new Object[]{failure, "error " + failure}
                        : route(host, method, path, new String(body, StandardCharsets.UTF_8));
            }
            int status = (Integer) answer[0];
            byte[] bytes = answer[1] instanceof byte[] ? (byte[]) answer[1] : answer[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer.length > 2 ? (String) answer[2] : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Object[] route(String host, String method, String path, String body) {
        String[] p = path.substring(1).split("/");
        byte[] file = files.get(host + path);
        if (file != null && method.equals("GET")) return new Object[]{200, file, "application/octet-stream"};
        switch (host) {
            case "download.lineageos.org":
                if (p.length == 5 && p[0].equals("api") && p[1].equals("v1") && method.equals("GET"))
                    return json(buildsList(p[2], p[3]));
                break;
            case "logs.downloader.example":
                if (!method.equals("GET")) break;
                if (path.equals("/supported_lineage_versions.txt")) return json(toArray(supportedDevices.keySet()));
                if (p.length == 3 && p[0].equals("api") && p[1].equals("devices")) {
                    TreeSet<String> devices = supportedDevices.get(p[2]);
                    if (devices == null || devices.isEmpty()) {
                        JsonObject error = new JsonObject();
                        error.addProperty("errormsg", NOT_SUPPORTED);
                        return json(error);
                    }
                    return json(toArray(devices));
                }
                if (p.length == 4 && p[0].equals("api") && p[1].equals("changes")) return json(changesSince(p[2], p[3]));
                if (p.length == 4 && p[0].equals("api") && p[1].equals("comments"))
                    return new Object[]{200, String.valueOf(comments.getOrDefault(p[2] + "/" + p[3].toLowerCase(Locale.ROOT), 0))};
                break;
            case "downloader.example":
                if (path.equals("/cmdownloader/logs_api/v2/purge_cache_file.php") && method.equals("POST")) {
                    // version///hash(version + salt)///device///v2
                    String[] parts = body.split("///");
                    if (parts.length == 4 && parts[1].equals(CommentApi.hash(parts[0] + PURGE_SALT))) {
                        purges.add(parts[0] + " " + parts[2]);
                        return new Object[]{200, "OK"};
                    }
                    return new Object[]{200, "KO"};
                }
                break;
            case "ratings.example":
                if (p.length == 4 && (p[0].equals("cmdownloader") || p[0].equals("app")) && p[1].equals("logs_api")
                        && p[2].equals("v2") && method.equals("POST")) {
                    int cut = body.lastIndexOf("///");
                    String payload = cut < 0 ? null : body.substring(0, cut);
                    if (payload == null || !body.substring(cut + 3).trim().equals(CommentApi.hash(payload + RATINGS_SALT)))
                        return new Object[]{200, "KO - wrong hash"};
                    switch (p[3]) {
                        case "ratings_get_ratings.php": return json(ratingStats(payload));
                        case "ratings_insert.php": return new Object[]{200, insertRating(payload)};
                        case "ratings_modify.php": return new Object[]{200, modifyRating(payload)};
                    }
                }
                break;
        }
        return new Object[]{404, "not found"};
    }

    private JsonObject buildsList(String device, String releaseType) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject build : builds) {
            if (build.get("device").getAsString().equals(device)
                    && build.get("releaseType").getAsString().equalsIgnoreCase(releaseType)) {
                JsonObject item = build.deepCopy();
                item.remove("device");
                item.remove("releaseType");
                found.add(item);
            }
        }
        found.sort((a, b) -> Long.compare(b.get("datetime").getAsLong(), a.get("datetime").getAsLong()));
        JsonArray response = new JsonArray();
        found.forEach(response::add);
        JsonObject result = new JsonObject();
        result.add("response", response);
        return result;
    }

    private JsonArray changesSince(String device, String date) {
        long since;
        try {
            since = Long.parseLong(date);
        } catch (NumberFormatException e) {
            since = 0;
        }
        List<Object[]> selected = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (JsonObject change : changes.getOrDefault(device, new ArrayList<>())) {
            long updated;
            try {
                updated = format.parse(change.get("updated").getAsString()).getTime() / 1000;
            } catch (Exception e) {
                continue;
            }
            if (updated >= since) selected.add(new Object[]{updated, change});
        }
        selected.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        JsonArray result = new JsonArray();
        for (Object[] s : selected) result.add((JsonObject) s[1]);
        return result;
    }

    private JsonObject ratingStats(String build) {
        List<int[]> rows = ratings(build);
        double sum = 0;
        for (int[] row : rows) sum += row[1];
        JsonObject result = new JsonObject();
        result.addProperty(JsonKeys.SUCCESS, 1);
        result.addProperty(JsonKeys.VOTE_COUNT, rows.size());
        result.addProperty(JsonKeys.AVERAGE_RATING, rows.isEmpty() ? 0 : Math.round(sum / rows.size() * 100) / 100.0);
        return result;
    }

    private String insertRating(String payload) {
        JsonObject json = parse(payload);
        int[] row = ratingRow(json, nextRatingId);
        if (row == null) return "KO - missing fields";
        nextRatingId++;
        ratings.add(row);
        ratingBuilds.add(json.get("name_build").getAsString());
        return "OK-" + row[0];
    }

    private String modifyRating(String payload) {
        JsonObject json = parse(payload);
        // without idRecordOnline (an insert answered plain "OK" gave none) the build's latest row is modified
        int[] row = ratingRow(json, json != null && json.has("idRecordOnline") ? json.get("idRecordOnline").getAsInt() : -1);
        if (row == null) return "KO - missing fields";
        for (int i = ratings.size() - 1; i >= 0; i--) {
            if ((row[0] == -1 || ratings.get(i)[0] == row[0]) && ratingBuilds.get(i).equalsIgnoreCase(json.get("name_build").getAsString())) {
                row[0] = ratings.get(i)[0];
                ratings.set(i, row);
                return "OK";
            }
        }
        return "KO - no such record";
    }

    private static int[] ratingRow(JsonObject json, int id) {
        String[] keys = {"name_build", "generalRating", "stabilityRating", "batteryRating", "performanceRating"};
        if (json == null) return null;
        for (String key : keys) if (!json.has(key)) return null;
        return new int[]{id, json.get(keys[1]).getAsInt(), json.get(keys[2]).getAsInt(),
                json.get(keys[3]).getAsInt(), json.get(keys[4]).getAsInt()};
    }

    // ---- helpers ----

    private static JsonObject parse(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Object[] json(JsonElement element) {
        return new Object[]{200, element.toString(), "application/json"};
    }

    private static JsonArray toArray(Iterable<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static JsonObject part(String name, long size, String sha256) {
        JsonObject part = new JsonObject();
        part.addProperty("name", name);
        part.addProperty("size", size);
        part.addProperty("sha256", sha256);
        return part;
    }

    private static String hostPath(String url) {
        return url.replaceFirst("^https?://", "");
    }

    static String hex(String algorithm, byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA512withRSA over the JSON with this server's own 4096-bit key: 512 bytes, 684 base64 characters. */
    private static synchronized String sign(String json) {
        try {
            if (signingKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(4096);
                signingKey = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
