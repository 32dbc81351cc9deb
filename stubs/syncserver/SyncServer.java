/*
 * Stand-in for the sync server, which can't be had here: a small working server on this machine
 * for the two calls that DefaultSyncService makes through DefaultNetworkService, written from
 * those callers. POST /rest/v3/list/{key}/push with {"list": [items]} keeps each item under its
 * list key as a change with the next id, and answers {"ok": true}. POST /rest/v3/list/{key}/pull
 * with {"lastPullId": n} answers {"ok": true, "list": [the newest state of each item changed after
 * n], "lastPullId": the newest of their ids, or n}. Items are kept in memory only.
 *
 * Start it on a loopback port: mvn -q compile exec:java -Dexec.mainClass=syncserver.SyncServer
 * -Dexec.classpathScope=compile -Dexec.args=PORT
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServer {
    private static final Pattern PATH = Pattern.compile("/rest/v3/list/([^/]+)/(push|pull)");

    private final HttpServer server;
    /** Per list key, the newest change of each item by its uuid, in the order of their ids. */
    private final Map<String, Map<String, Change>> lists = new HashMap<>();
    private long lastId = 0;

    public SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/v3/list/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(Integer.parseInt(args[0]));
        System.out.println("sync server at http://localhost:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        int status = 200;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
                status = 404;
                answer = new JSONObject().put("ok", false).toString();
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = ("push".equals(path.group(2)) ? push(path.group(1), request) : pull(path.group(1), request)).toString();
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"ok\": false}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject push(String key, JSONObject request) throws JSONException {
        Map<String, Change> items = lists.computeIfAbsent(key, k -> new LinkedHashMap<>());
        JSONArray list = request.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            items.remove(item.getString("uuid"));
            items.put(item.getString("uuid"), new Change(++lastId, item));
        }
        return new JSONObject().put("ok", true);
    }

    private synchronized JSONObject pull(String key, JSONObject request) throws JSONException {
        long lastPullId = request.getLong("lastPullId");
        JSONArray list = new JSONArray();
        for (Change change : lists.getOrDefault(key, Map.of()).values()) {
            if (change.id() > lastPullId) {
                list.put(change.item());
                lastPullId = change.id();
            }
        }
        return new JSONObject().put("ok", true).put("list", list).put("lastPullId", lastPullId);
    }

    private record Change(long id, JSONObject item) {
    }
}
