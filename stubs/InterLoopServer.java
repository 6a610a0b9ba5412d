/*
 * Stand-in for the InterLoop server: a small working replacement that serves the two calls the shell
 * makes, for running the app here. Not the real server.
 *
 *   java stubs/InterLoopServer.java PORT [UID NICKNAME THRESHOLD_HOURS [RENEW_SECONDS]]
 *
 * GET  /api/interloop/shell/bootstrap  pairs the shell with the account it was started with
 *                                      ({"paired":false} without one).
 * POST /api/interloop/sync             takes only "Authorization: Bearer <current token>" (else 401),
 *                                      prints each accepted body on one line and answers 200; a token
 *                                      older than RENEW_SECONDS (default 60) is replaced by a fresh one,
 *                                      sent back in X-Renewed-Token, and only the fresh one is accepted.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InterLoopServer {
    private static String uid;
    private static String nickname;
    private static int thresholdHours;
    private static long renewMs = 60_000L;
    private static String token = UUID.randomUUID().toString();
    private static long tokenIssuedAt = System.currentTimeMillis();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        if (args.length >= 4) {
            uid = args[1];
            nickname = args[2];
            thresholdHours = Integer.parseInt(args[3]);
        }
        if (args.length >= 5) {
            renewMs = Long.parseLong(args[4]) * 1000L;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/interloop/shell/bootstrap", InterLoopServer::bootstrap);
        server.createContext("/api/interloop/sync", InterLoopServer::sync);
        server.start();
        System.out.println("InterLoop server stand-in on port " + port + (uid == null ? " (no account)" : " for " + nickname));
    }

    private static synchronized void bootstrap(HttpExchange exchange) throws IOException {
        String json = "{\"paired\":false}";
        if (uid != null) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            json = "{\"paired\":true,\"server_url\":\"" + base + "\",\"token\":\"" + token + "\",\"uid\":\"" + uid
                    + "\",\"nickname\":\"" + nickname + "\",\"not_moved_threshold_hours\":" + thresholdHours + "}";
        }
        System.out.println("bootstrap -> " + json);
        send(exchange, 200, json);
    }

    private static synchronized void sync(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())
                || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            System.out.println("sync refused (401)");
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        System.out.println(body.replace('\n', ' '));
        if (System.currentTimeMillis() - tokenIssuedAt > renewMs) {
            token = UUID.randomUUID().toString();
            tokenIssuedAt = System.currentTimeMillis();
            exchange.getResponseHeaders().set("X-Renewed-Token", token);
            System.out.println("token renewed");
        }
        send(exchange, 200, "{\"ok\":true}");
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
