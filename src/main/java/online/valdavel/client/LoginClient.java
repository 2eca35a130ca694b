/*
 * Posts the login form as UTF-8 url-encoded fields to the server's login address, copies each
 * Set-Cookie header of the reply into the WebView CookieManager under the server's base URL, then
 * maps the status code to a LoginResult. Cookies are stored whatever the status, and the body of
 * an error reply becomes the message.
 */
package online.valdavel.client;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Вход на игровой сервер: форма логина, а cookie сессии — в CookieManager для WebView. */
final class LoginClient {
    private LoginClient() {
    }

    static LoginResult login(ServerConfig server, String login, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.loginUrl()).openConnection();
        try {
            // Redirects are not followed, so the cookies of the redirecting reply itself are read
            // here, and any 3xx counts as success.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String form = "login=" + URLEncoder.encode(login, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // An unreachable host throws IOException from here or from getOutputStream, before any
            // cookie is stored.
            int code = connection.getResponseCode();
            CookieManager cookies = CookieManager.getInstance();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line sits under a null key, which equalsIgnoreCase simply rejects.
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String cookie : header.getValue()) {
                        cookies.setCookie(server.baseUrl, cookie);
                    }
                }
            }
            if (code < 400) {
                return new LoginResult(true, null);
            }
            return LoginResult.error(readText(connection.getErrorStream()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A null stream, which getErrorStream gives when the reply has no body, yields an empty
     * message; otherwise the stream is read to its end and closed.
     */
    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                text.write(buffer, 0, read);
            }
            // Decoding once at the end keeps a multi-byte character whole when it straddles two
            // reads.
            return text.toString("UTF-8").trim();
        }
    }

    static final class LoginResult {
        final boolean success;
        final String error;

        private LoginResult(boolean success, String error) {
            this.success = success;
            this.error = error;
        }

        static LoginResult error(String error) {
            return new LoginResult(false, error);
        }
    }
}
