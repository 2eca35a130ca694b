/*
 * Drives MainActivity under Robolectric through its views, found by visible text, content
 * description or drawable, against two local GameServer instances named in the valdavel.servers
 * property. Both servers share one temporary folder of static files. Tests write a file there, let
 * the client cache it and then delete it, so a later hit can only come from the client's disk.
 * Login finishes asynchronously, so waitFor polls until the expected view appears. Cached files
 * and saved credentials outlive the activity that made them, and several tests rely on this by
 * starting a second activity.
 */
package online.valdavel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private static Path files;
    private static GameServer north;

    /** Two servers: "Север" is the running stand-in, "Юг" a stand-in that has been stopped. */
    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system choose a free port. The second server is stopped at once, so its
        // URL refuses connections and gives the unreachable case. SERVERS_PROPERTY is a
        // compile-time constant, so reading it does not initialise ServerConfig, whose list is
        // later parsed from this property.
        files = Files.createTempDirectory("static");
        north = new GameServer(0, files);
        GameServer south = new GameServer(0, files);
        south.stop();
        System.setProperty(ServerConfig.SERVERS_PROPERTY, "Север=" + north.url() + ";Юг=" + south.url());
    }

    @AfterClass
    public static void stopStandIn() {
        north.stop();
    }

    /**
     * Checks what launch sets up: a landscape fullscreen window, cookies accepted, the
     * chat_messages channel, a single permission request, and the first screen with its title,
     * settings button, poster and logo.
     */
    @Test
    public void launchShowsServerListOverPoster() {
        Activity activity = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("chat_messages"));
        // Wrapping the array in List.of compares by content, and the check fails if anything
        // besides POST_NOTIFICATIONS was requested.
        assertEquals(List.of(POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertNotNull(text(activity, "ВОЙТИ В ИГРУ"));
        assertNotNull(find(root(activity), v -> "Настройки".equals(v.getContentDescription())));
        assertNotNull(image(activity, R.drawable.legend_poster));
        assertNotNull(image(activity, R.drawable.dwar_start_logo));
        assertNotNull(text(activity, "Регистрация открыта"));
    }

    /**
     * The first listed server starts selected. Clicking a row moves the selected marker to it, and
     * ВЫБРАТЬ opens the login screen naming that server.
     */
    @Test
    public void serverListSelectsRowAndOpensItsLogin() {
        Activity activity = start();
        assertEquals(R.drawable.dwar_server_selected, marker(activity, "СЕВЕР"));
        assertEquals(R.drawable.dwar_server_unselected, marker(activity, "ЮГ"));
        row(activity, "ЮГ").performClick();
        assertEquals(R.drawable.dwar_server_unselected, marker(activity, "СЕВЕР"));
        assertEquals(R.drawable.dwar_server_selected, marker(activity, "ЮГ"));
        click(activity, "ВЫБРАТЬ");
        assertNotNull(text(activity, "Выбран сервер: Юг"));

        // A fresh activity starts on the server list, where the close button finishes the
        // activity.
        Activity other = start();
        close(other);
        assertTrue(other.isFinishing());
    }

    /**
     * ИГРАТЬ is enabled only when both fields hold text. Credentials are kept per server and saved
     * without any login attempt: the second server shows an empty login, while a new activity,
     * which opens the first server again, refills both fields.
     */
    @Test
    public void loginScreenKeepsCredentialsPerServer() {
        Activity activity = start();
        click(activity, "ВЫБРАТЬ");
        EditText email = field(activity, 0);
        EditText password = field(activity, 1);
        View play = text(activity, "ИГРАТЬ");
        assertFalse(play.isEnabled());
        email.setText("anna");
        assertFalse(play.isEnabled());
        password.setText("secret");
        assertTrue(play.isEnabled());

        click(activity, "ВЫБРАТЬ СЕРВЕР");
        row(activity, "ЮГ").performClick();
        click(activity, "ВЫБРАТЬ");
        assertEquals("", field(activity, 0).getText().toString());

        Activity restarted = start();
        click(restarted, "ВЫБРАТЬ");
        assertEquals("anna", field(restarted, 0).getText().toString());
        assertEquals("secret", field(restarted, 1).getText().toString());
        field(restarted, 0).setText("");
        assertFalse(text(restarted, "ИГРАТЬ").isEnabled());
    }

    /**
     * The account is created directly on the server. The progress bar shows right after ИГРАТЬ.
     * Once the WebView appears it has loaded the first server's game page, and the cookie that
     * CookieManager holds for that page must open the player's page.
     */
    @Test
    public void loginOpensGameWithSessionCookie() throws Exception {
        north.register("ivan", "secret");
        Activity activity = start();
        submitLogin(activity, "ivan", "secret");
        assertEquals(View.VISIBLE, find(root(activity), v -> v instanceof ProgressBar).getVisibility());
        WebView webView = waitFor(() -> game(activity));
        String mainUrl = ServerConfig.SERVERS.get(0).mainUrl();
        assertEquals(mainUrl, shadowOf(webView).getLastLoadedUrl());

        HttpURLConnection page = (HttpURLConnection) new URL(mainUrl).openConnection();
        // With redirects not followed, a missing or rejected session shows up as a 302 to /login
        // rather than as the form page with 200.
        page.setInstanceFollowRedirects(false);
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(mainUrl));
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Игрок ivan"));
        }
    }

    /**
     * A wrong password must show the server's reply text as the message, open no game view and
     * enable ИГРАТЬ again for another try.
     */
    @Test
    public void refusedLoginShowsServerReason() throws Exception {
        north.register("olga", "secret");
        Activity activity = start();
        submitLogin(activity, "olga", "wrong");
        waitFor(() -> text(activity, "Неверный логин или пароль"));
        assertNull(game(activity));
        assertTrue(text(activity, "ИГРАТЬ").isEnabled());
    }

    /**
     * Selecting the stopped server first makes submitLogin open its login screen. Only the message
     * prefix is compared, because the rest comes from the connection error.
     */
    @Test
    public void unreachableServerShowsConnectionError() throws Exception {
        Activity activity = start();
        row(activity, "ЮГ").performClick();
        submitLogin(activity, "ivan", "secret");
        waitFor(() -> find(root(activity),
                v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Ошибка соединения: ")));
        assertNull(game(activity));
    }

    /**
     * Registration opens the selected server's register page in the game view without logging in.
     */
    @Test
    public void registrationOpensRegisterPage() {
        Activity activity = start();
        click(activity, "ВЫБРАТЬ");
        click(activity, "РЕГИСТРАЦИЯ");
        assertEquals(ServerConfig.SERVERS.get(0).registerUrl(), shadowOf(game(activity)).getLastLoadedUrl());
    }

    /**
     * Back from the login screen, its close button and ВЫБРАТЬ СЕРВЕР all return to the list
     * without finishing the activity. In the game view with two history entries, Back steps the
     * WebView to the earlier page instead of leaving.
     */
    @Test
    public void goingBackReturnsToServerList() {
        Activity activity = start();
        click(activity, "ВЫБРАТЬ");
        click(activity, "ВЫБРАТЬ СЕРВЕР");
        assertNotNull(text(activity, "Выбор сервера"));
        click(activity, "ВЫБРАТЬ");
        close(activity);
        assertNotNull(text(activity, "Выбор сервера"));
        click(activity, "ВЫБРАТЬ");
        activity.onBackPressed();
        assertNotNull(text(activity, "Выбор сервера"));
        assertFalse(activity.isFinishing());

        click(activity, "ВЫБРАТЬ");
        click(activity, "РЕГИСТРАЦИЯ");
        WebView webView = game(activity);
        shadowOf(webView).pushEntryToHistory(ServerConfig.SERVERS.get(0).registerUrl());
        shadowOf(webView).pushEntryToHistory(north.url() + "/login");
        activity.onBackPressed();
        assertEquals(ServerConfig.SERVERS.get(0).registerUrl(), webView.getOriginalUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gameViewBlocksNonHttpLinksAndAddsBridge() {
        WebView webView = openGame(start());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("DwarAndroid"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://open", "GET")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(north.url() + "/game", "GET")));
        client.onPageFinished(webView, north.url() + "/game");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("DwarAndroid"));
    }

    /**
     * The first intercept downloads hero.png. The source file is then deleted, so a second
     * activity can only get the bytes from the disk cache. POST is never intercepted, /game has no
     * cached extension, and missing.css is a 404 that leaves nothing to serve, so all three give
     * null.
     */
    @Test
    public void staticResourcesAreFetchedOnceAndKeptOnDisk() throws Exception {
        byte[] image = {1, 2, 3, 4};
        Path file = Files.write(files.resolve("hero.png"), image);
        String url = north.url() + "/hero.png";
        assertArrayEquals(image, intercept(openGame(start()), request(url, "GET")));
        Files.delete(file);

        WebView restarted = openGame(start());
        assertArrayEquals(image, intercept(restarted, request(url, "GET")));
        assertEquals("image/png", shadowOf(restarted).getWebViewClient()
                .shouldInterceptRequest(restarted, request(url, "GET")).getMimeType());
        assertNull(intercept(restarted, request(url, "POST")));
        assertNull(intercept(restarted, request(north.url() + "/game", "GET")));
        assertNull(intercept(restarted, request(north.url() + "/missing.css", "GET")));
    }

    /**
     * The clear is checked by requesting a file whose source is already gone: the server answers
     * 404, so nothing can be served. The dialog must also close and show a toast.
     */
    @Test
    public void settingsClearsCache() throws Exception {
        Path file = Files.write(files.resolve("style.css"), new byte[] {7});
        String url = north.url() + "/style.css";
        Activity activity = start();
        assertNotNull(intercept(openGame(activity), request(url, "GET")));
        Files.delete(file);

        Activity other = start();
        ((View) find(root(other), v -> "Настройки".equals(v.getContentDescription()))).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(text(dialog.getWindow().getDecorView(), "Настройки"));
        text(dialog.getWindow().getDecorView(), "ОЧИСТИТЬ КЕШ").performClick();
        assertEquals("Кеш очищен", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertNull(intercept(openGame(other), request(url, "GET")));
    }

    /**
     * Without the notification permission nothing is posted. Once it is granted, a repeated
     * message id posts only once and blank text posts nothing. One notification is left, with the
     * sender in its title, the message as its text and a tap intent for MainActivity. Idling the
     * main looper runs any posts queued on it.
     */
    @Test
    public void chatBridgePostsNotificationOnce() throws Exception {
        Activity activity = start();
        Object bridge = shadowOf(openGame(activity)).getJavascriptInterface("DwarAndroid");
        Method notifyChat = bridge.getClass().getMethod("notifyChat", String.class, String.class, String.class, String.class);
        // Lets reflection call the method whatever access the bridge class has.
        notifyChat.setAccessible(true);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);

        notifyChat.invoke(bridge, "Борис", "без разрешения", "private", "1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        notifyChat.invoke(bridge, "Борис", "Привет", "private", "2");
        notifyChat.invoke(bridge, "Борис", "Привет", "private", "2");
        notifyChat.invoke(bridge, "Борис", "  ", "private", "3");
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("chat_messages", notification.getChannelId());
        assertEquals("Вам сообщение от игрока Борис", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Привет", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * setup runs create, start, resume and visible in turn, so the first screen is laid out.
     */
    private static Activity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void submitLogin(Activity activity, String login, String password) {
        click(activity, "ВЫБРАТЬ");
        field(activity, 0).setText(login);
        field(activity, 1).setText(password);
        click(activity, "ИГРАТЬ");
    }

    /**
     * Registration is the shortest way to a game view without logging in.
     */
    private static WebView openGame(Activity activity) {
        click(activity, "ВЫБРАТЬ");
        click(activity, "РЕГИСТРАЦИЯ");
        return game(activity);
    }

    /**
     * Calls the client's interceptor directly. It gives null when the request is left to the
     * network; otherwise it reads the served data in full and closes the stream.
     */
    private static byte[] intercept(WebView webView, WebResourceRequest request) throws Exception {
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        if (response == null) {
            return null;
        }
        try (InputStream in = response.getData()) {
            return in.readAllBytes();
        }
    }

    /**
     * A sub-resource request with a fixed Accept header, which ResourceCache copies onto its
     * download.
     */
    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return method;
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of("Accept", "*/*");
            }
        };
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper between polls so results
     * posted to the UI thread are applied. It fails with "timed out" if the supplier never gives a
     * non-null value.
     */
    private static <T> T waitFor(Supplier<T> result) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        T value;
        while ((value = result.get()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static WebView game(Activity activity) {
        return (WebView) find(root(activity), v -> v instanceof WebView);
    }

    private static TextView text(Activity activity, String value) {
        return text(root(activity), value);
    }

    /**
     * Matches the whole text exactly and gives the first such view in depth-first order, or null.
     */
    private static TextView text(View root, String value) {
        return (TextView) find(root, v -> v instanceof TextView && value.contentEquals(((TextView) v).getText()));
    }

    /**
     * performClick returns false when the view has no click listener, and the assertion then names
     * the label.
     */
    private static void click(Activity activity, String label) {
        assertTrue(label, text(activity, label).performClick());
    }

    private static void close(Activity activity) {
        find(root(activity), v -> "Закрыть".equals(v.getContentDescription())).performClick();
    }

    /**
     * Assumes the first EditText is the second child of its parent, with the password field right
     * after it: index 0 gives child 1 and index 1 gives child 2.
     */
    private static EditText field(Activity activity, int index) {
        View email = find(root(activity), v -> v instanceof EditText);
        return (EditText) ((ViewGroup) email.getParent()).getChildAt(1 + index);
    }

    private static View row(Activity activity, String title) {
        return (View) text(activity, title).getParent().getParent();
    }

    /**
     * A row is its title's grandparent, and the row's first child is the marker image, compared by
     * the drawable resource it was created from.
     */
    private static int marker(Activity activity, String title) {
        ImageView marker = (ImageView) ((ViewGroup) row(activity, title)).getChildAt(0);
        return shadowOf(marker.getDrawable()).getCreatedFromResId();
    }

    /**
     * ImageButtons are skipped so that button icons are not mistaken for the poster or the logo.
     */
    private static ImageView image(Activity activity, int drawable) {
        return (ImageView) find(root(activity), v -> v instanceof ImageView && !(v instanceof ImageButton)
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable);
    }

    /**
     * A depth-first pre-order search that tests the view itself before its children and stops at
     * the first match.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
