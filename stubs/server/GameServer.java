// Stand-in for the game's servers, on this machine: the content server (the categories XML and
// the pictures the app bundles, under the address Constants.XML_URL holds) and the leaderboard
// server (guests, names and best scores per identity and discipline, in memory).
// Start: java -cp target/classes server.GameServer [port] [assets folder]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    private final HttpServer http;
    private final File assets;
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Long>> boards = new ConcurrentHashMap<>();
    private int lastUser = 0;

    public GameServer(int port, File assets) throws IOException {
        this.assets = assets;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::content);
        http.createContext("/wbgc/", this::leaderboard);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The bundled categories XML, its pictures made to come from here, and the pictures. */
    private void content(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/categories.xml")) {
            String base = "http://localhost:" + http.getAddress().getPort() + "/";
            String xml = new String(Files.readAllBytes(new File(assets, "categories.xml").toPath()), StandardCharsets.UTF_8);
            send(exchange, 200, xml.replace("assets://", base).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(assets, path).getCanonicalFile();
        if (file.isFile() && file.getPath().startsWith(assets.getCanonicalPath())) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private synchronized void leaderboard(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String action = exchange.getRequestURI().getPath().substring("/wbgc/".length());
        String user = q.getOrDefault("user", "");
        StringBuilder out = new StringBuilder();
        if (action.equals("register")) {
            if (!names.containsKey(user)) {
                user = String.valueOf(++lastUser);
                names.put(user, "Guest " + user);
            }
            out.append(user).append('\t').append(names.get(user));
        } else if (!names.containsKey(user)) {
            send(exchange, 403, new byte[0]);
            return;
        } else if (action.equals("name")) {
            names.put(user, q.get("name"));
            out.append("OK");
        } else if (action.equals("submit")) {
            Map<String, Long> board = boards.computeIfAbsent(q.get("identity") + "/" + q.get("discipline"), k -> new ConcurrentHashMap<>());
            long score = Long.parseLong(q.get("score"));
            if (Boolean.parseBoolean(q.get("allowLower")) || score > board.getOrDefault(user, Long.MIN_VALUE)) {
                board.put(user, score);
            }
            out.append("OK");
        } else if (action.equals("scores")) {
            Map<String, Long> board = boards.getOrDefault(q.get("identity") + "/" + q.get("discipline"), new HashMap<>());
            ArrayList<String> ranked = new ArrayList<>(board.keySet());
            ranked.sort((a, b) -> Long.compare(board.get(b), board.get(a)));
            int rank = ranked.indexOf(user) + 1;
            out.append(rank).append('\t').append(names.get(user)).append('\t').append(rank > 0 ? board.get(user) : "").append("\t1\n");
            for (int i = 0; i < ranked.size(); i++) {
                String id = ranked.get(i);
                out.append(i + 1).append('\t').append(names.get(id)).append('\t').append(board.get(id))
                        .append('\t').append(id.equals(user) ? "1" : "0").append('\n');
            }
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File assets = new File(args.length > 1 ? args[1] : "src/main/assets");
        new GameServer(port, assets).start();
        System.out.println("Game server on http://localhost:" + port + "/ serving " + assets.getAbsolutePath());
    }
}
