/*
 * Builds a server's game, register and login addresses by appending a path to its base URL.
 * SERVERS is parsed once, when the class is initialised, so the system property must be set before
 * then.
 */
package online.valdavel.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Игровые серверы. По умолчанию — сервер игры; системное свойство
 * {@code valdavel.servers} ("Название=http://host:port;Другой=...") задаёт свой список,
 * например заглушку из stubs/.
 */
final class ServerConfig {
    static final String SERVERS_PROPERTY = "valdavel.servers";
    static final List<ServerConfig> SERVERS = parse(
            System.getProperty(SERVERS_PROPERTY, "Valdavel=https://valdavel.online")
    );

    final String title;
    final String baseUrl;

    ServerConfig(String title, String baseUrl) {
        this.title = title;
        this.baseUrl = baseUrl;
    }

    String mainUrl() {
        return baseUrl + "/game";
    }

    String registerUrl() {
        return baseUrl + "/register";
    }

    String loginUrl() {
        return baseUrl + "/login";
    }

    /**
     * Each ';'-separated entry is cut at its first '=', so a URL may itself contain '='. Entries
     * with no '=' or nothing before it are dropped, both halves are trimmed, and the returned list
     * cannot be changed.
     */
    private static List<ServerConfig> parse(String value) {
        List<ServerConfig> servers = new ArrayList<>();
        for (String entry : value.split(";")) {
            int split = entry.indexOf('=');
            if (split > 0) {
                servers.add(new ServerConfig(entry.substring(0, split).trim(), entry.substring(split + 1).trim()));
            }
        }
        return Collections.unmodifiableList(servers);
    }
}
