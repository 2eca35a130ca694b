/*
 * Stand-in for the game's web server, which can't be had here. It is not the real server: it keeps
 * accounts in memory, logs them in with a session cookie, answers the game page for a valid session
 * and serves the game's static files from a folder, so that the client runs against it.
 * Alone: java stubs/GameServer.java <port> [folder of static files]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GameServer {
    private final HttpServer server;
    private final Path files;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public GameServer(int port, Path files) throws IOException {
        this.files = files.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "."));
        System.out.println("Game server stand-in at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Creates an account; gives the reason when it is refused, or null. */
    public String register(String login, String password) {
        if (login.isBlank() || password.isEmpty()) {
            return "Укажите логин и пароль";
        }
        return accounts.putIfAbsent(login, password) == null ? null : "Логин " + login + " уже занят";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            Map<String, String> form = post ? fields(exchange) : Map.of();
            String login = form.getOrDefault("login", "");
            String password = form.getOrDefault("password", "");
            if (!post && (path.equals("/register") || path.equals("/login"))) {
                send(exchange, 200, "text/html", formPage(path));
            } else if (path.equals("/register")) {
                String reason = register(login, password);
                send(exchange, reason == null ? 200 : 400, "text/plain", reason == null ? "Аккаунт " + login + " создан" : reason);
            } else if (path.equals("/login")) {
                if (password.equals(accounts.get(login))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, login);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
                    redirect(exchange, "/game");
                } else {
                    send(exchange, 403, "text/plain", "Неверный логин или пароль");
                }
            } else if (path.equals("/game")) {
                String player = sessions.get(cookie(exchange, "session"));
                if (player == null) {
                    redirect(exchange, "/login");
                } else {
                    send(exchange, 200, "text/html", "<html><body><h1>Игрок " + player + "</h1></body></html>");
                }
            } else {
                Path file = files.resolve(path.substring(1)).normalize();
                if (!post && file.startsWith(files) && Files.isRegularFile(file)) {
                    String type = URLConnection.guessContentTypeFromName(file.toString());
                    send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "Не найдено");
                }
            }
        }
    }

    private static String formPage(String action) {
        return "<html><body><form method=\"post\" action=\"" + action + "\">"
                + "<input name=\"login\"><input name=\"password\" type=\"password\">"
                + "<button>OK</button></form></body></html>";
    }

    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
