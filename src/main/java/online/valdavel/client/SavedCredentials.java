/*
 * Keeps one login and password per server in the private SharedPreferences file "credentials",
 * under keys made of the server's base URL plus ".email" or ".password", so each server shows its
 * own pair. A server that was never saved loads as two empty strings. save uses apply, which
 * updates the values in memory at once and writes them to disk in the background.
 */
package online.valdavel.client;

import android.content.Context;
import android.content.SharedPreferences;

/** Логин и пароль, сохранённые для каждого сервера отдельно. */
final class SavedCredentials {
    private static final String PREFERENCES = "credentials";

    final String email;
    final String password;

    private SavedCredentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    static SavedCredentials load(Context context, ServerConfig server) {
        SharedPreferences preferences = preferences(context);
        return new SavedCredentials(
                preferences.getString(server.baseUrl + ".email", ""),
                preferences.getString(server.baseUrl + ".password", "")
        );
    }

    static void save(Context context, ServerConfig server, String email, String password) {
        preferences(context).edit()
                .putString(server.baseUrl + ".email", email)
                .putString(server.baseUrl + ".password", password)
                .apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
