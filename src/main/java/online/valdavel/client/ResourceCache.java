/*
 * Serves WebView GET requests for http and https URLs with a known static-file extension from the
 * app's resource_cache folder, downloading each file on first request and never asking the server
 * again. Returning null in every other case leaves the request to the WebView. A download goes to
 * a temporary .part file that is then renamed, so a file under its final name is complete; clear
 * empties the folder so that later requests download again.
 */
package online.valdavel.client;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Кеш статических ресурсов игры (картинки, стили, скрипты, шрифты, звуки, flash) на диске
 * приложения: ресурс скачивается один раз и дальше отдаётся из файла, в том числе после перезапуска.
 */
final class ResourceCache {
    /**
     * Only extensions listed here are cached. The map is filled from a flat array of extension and
     * type pairs, so that array needs an even length.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[] types = {
                "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "webp", "image/webp", "svg", "image/svg+xml", "ico", "image/x-icon",
                "css", "text/css", "js", "application/javascript",
                "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "otf", "font/otf",
                "mp3", "audio/mpeg", "ogg", "audio/ogg", "wav", "audio/wav",
                "swf", "application/x-shockwave-flash"
        };
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    private final File directory;

    ResourceCache(Context context) {
        directory = new File(context.getFilesDir(), "resource_cache");
    }

    WebResourceResponse intercept(WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return intercept(request.getUrl(), request.getRequestHeaders());
    }

    WebResourceResponse intercept(Uri uri, Map<String, String> headers) {
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if (path == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        // An extension counts only when the last dot comes after the last slash: "/img/hero.PNG"
        // gives "png", and "/v1.2/hero" gives none. The query is not part of the path, yet
        // "/a.js?v=2" is cached apart from "/a.js" because the file name hashes the whole URL.
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mimeType = MIME_TYPES.get(extension);
        if (mimeType == null) {
            return null;
        }
        File file = new File(directory, fileName(uri.toString()));
        if (!file.isFile() && !download(uri.toString(), headers, file)) {
            return null;
        }
        try {
            return new WebResourceResponse(mimeType, null, new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    void clear() {
        // listFiles gives null when the folder does not exist yet; only its direct entries are
        // deleted.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Sends the WebView's request headers plus the CookieManager cookies for the URL, so resources
     * behind the session load. Any status other than 200, and any I/O error, returns false and
     * stores nothing.
     */
    private boolean download(String url, Map<String, String> headers, File file) {
        HttpURLConnection connection = null;
        File part = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // If the folder is still missing, createTempFile throws IOException, which the catch
            // turns into false.
            directory.mkdirs();
            part = File.createTempFile("download", ".part", directory);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            return part.renameTo(file);
        } catch (IOException e) {
            return false;
        } finally {
            // After a successful rename the .part file is gone, so this only removes what is left
            // of a failed copy or rename.
            if (part != null) {
                part.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String fileName(String url) {
        try {
            StringBuilder name = new StringBuilder();
            // Each digest byte becomes two hex digits, giving 40 characters; Formatter adds 256 to
            // a negative Byte, so -1 prints as "ff".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
