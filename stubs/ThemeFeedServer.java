/*
 * Stand-in for the theme feed server that MainActivity calls; the real one can't be had here.
 * Run from the project root: java stubs/ThemeFeedServer.java PORT  (listens on 127.0.0.1)
 * /paid.php and /free.php answer from stubs/paid.jsonl and stubs/free.jsonl (one theme a line):
 * ?hash=true gives the SHA-256 hex digest of that file, ?from=F&number=N gives
 * {"themes":[...]} with its themes F to F+N-1, counting from 1. /icon.png is a placeholder image,
 * and an "icon" of "/icon.png" in the data is answered as this server's address of it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class ThemeFeedServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ThemeFeedServer::answer);
        server.start();
        System.out.println("Theme feed stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        int status = 200;
        byte[] body;
        try {
            if (path.equals("/icon.png")) {
                body = Files.readAllBytes(Path.of("stubs/icon.png"));
            } else if (path.equals("/paid.php") || path.equals("/free.php")) {
                Path data = Path.of("stubs", path.replace(".php", ".jsonl"));
                if ("true".equals(query.get("hash"))) {
                    body = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(Files.readAllBytes(data))).getBytes(StandardCharsets.UTF_8);
                } else {
                    List<String> themes = Files.readAllLines(data).stream().filter(line -> !line.isBlank()).toList();
                    int from = Math.max(1, Integer.parseInt(query.getOrDefault("from", "1")));
                    int number = Integer.parseInt(query.getOrDefault("number", String.valueOf(themes.size())));
                    int start = Math.min(from - 1, themes.size());
                    String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                    body = ("{\"themes\":[" + String.join(",", themes.subList(start, Math.max(start, Math.min(themes.size(), start + number))))
                            .replace("\"icon\":\"/", "\"icon\":\"" + host) + "]}").getBytes(StandardCharsets.UTF_8);
                }
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
