// A replacement server for the three HTTP services the app calls (the lyrics index search, AudD's findLyrics
// and the web lyric lookup by artist and title), answering on loopback from the tree of the Realtime Database
// replacement: the JSON file named by the system property "lyricslibrary.db.file", else the seed /firebase-seed.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class LyricsApiServer {

    private final HttpServer server;

    private LyricsApiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on loopback; port 0 picks a free port. */
    public static LyricsApiServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LyricsApiServer::handle);
        server.start();
        return new LyricsApiServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LyricsApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Lyrics API stand-in server: http://127.0.0.1:" + s.getPort() + "/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            List<String> parts = new ArrayList<>();
            for (String p : ex.getRequestURI().getRawPath().split("/")) {
                if (!p.isEmpty()) parts.add(URLDecoder.decode(p.replace("+", "%2B"), "UTF-8"));
            }
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            // Elasticsearch answers _search with took, _shards, a hits total and per-hit _index
            // and _score; this reply holds only hits.hits with _id and _source, and it returns
            // every match instead of the first ten.
            if (parts.size() == 2 && parts.get(0).equals("lyrics") && parts.get(1).equals("_search")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // Only the Basic prefix is checked, not the credentials, whereas Elasticsearch
                // with security enabled also rejects wrong ones.
                if (auth == null || !auth.startsWith("Basic ")) {
                    send(ex, 401, "{\"error\":\"missing authentication credentials\",\"status\":401}");
                    return;
                }
                JsonArray hits = new JsonArray();
                for (Map.Entry<String, JsonElement> e : lyrics().entrySet()) {
                    JsonObject lyric = e.getValue().getAsJsonObject();
                    // Every word of q must appear as a substring of title plus artist;
                    // Elasticsearch's q query string defaults to OR over analyzed terms and ranks
                    // hits by score.
                    if (!matches(lyric, query.get("q"), true)) continue;
                    JsonObject hit = new JsonObject();
                    hit.addProperty("_id", e.getKey());
                    hit.add("_source", lyric);
                    hits.add(hit);
                }
                JsonObject inner = new JsonObject();
                inner.add("hits", hits);
                JsonObject body = new JsonObject();
                body.add("hits", inner);
                send(ex, 200, body.toString());
            } else if (parts.size() == 1 && parts.get(0).equals("findLyrics")) {
                // AudD's search is looser than the index: any word of q may match.
                JsonArray result = new JsonArray();
                for (Map.Entry<String, JsonElement> e : lyrics().entrySet()) {
                    JsonObject lyric = e.getValue().getAsJsonObject();
                    if (!matches(lyric, query.get("q"), false)) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("title", text(lyric, "title"));
                    item.addProperty("artist", text(lyric, "artist"));
                    result.add(item);
                }
                JsonObject body = new JsonObject();
                body.addProperty("status", "success");
                body.add("result", result);
                send(ex, 200, body.toString());
            } else if (parts.size() == 4 && parts.get(0).equals("api") && parts.get(1).equals("find")) {
                JsonObject body = new JsonObject();
                body.addProperty("lyric", "");
                body.addProperty("err", "not found");
                for (Map.Entry<String, JsonElement> e : lyrics().entrySet()) {
                    JsonObject lyric = e.getValue().getAsJsonObject();
                    if (text(lyric, "artist").equalsIgnoreCase(parts.get(2).trim()) && text(lyric, "title").equalsIgnoreCase(parts.get(3).trim())) {
                        JsonElement content = path(tree(), "prod", "lyrics", "content", e.getKey(), "content");
                        if (content == null) continue;
                        body.addProperty("lyric", content.getAsString().replaceAll("(?i)<br\\s*/?>", "\n"));
                        body.addProperty("err", "none");
                        break;
                    }
                }
                send(ex, 200, body.toString());
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /** Every word of q (all = true) or any word of q is found in the lyric's title and artist, ignoring case. */
    private static boolean matches(JsonObject lyric, String q, boolean all) {
        String hay = (text(lyric, "title") + " " + text(lyric, "artist")).toLowerCase(Locale.ROOT);
        boolean any = false;
        for (String word : (q == null ? "" : q).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")) {
            if (word.isEmpty()) continue;
            boolean found = hay.contains(word);
            if (all && !found) return false;
            any |= found;
        }
        return any;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, JsonElement> lyrics() throws IOException {
        JsonElement node = path(tree(), "prod", "lyrics", "title_artist");
        Map<String, JsonElement> out = new TreeMap<>();
        if (node != null && node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : node.getAsJsonObject().entrySet()) if (e.getValue().isJsonObject()) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    private static JsonElement path(JsonElement node, String... keys) {
        for (String k : keys) {
            if (node == null || !node.isJsonObject()) return null;
            node = node.getAsJsonObject().get(k);
        }
        return node;
    }

    /** Read on every request, so the answers follow the database file as the app writes it. */
    private static JsonElement tree() throws IOException {
        String file = System.getProperty("lyricslibrary.db.file");
        if (file != null && new File(file).exists()) {
            return new JsonParser().parse(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
        }
        try (InputStream in = LyricsApiServer.class.getResourceAsStream("/firebase-seed.json")) {
            if (in == null) return null;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new JsonParser().parse(r);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
