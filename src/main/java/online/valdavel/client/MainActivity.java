/*
 * Runs a landscape, fullscreen game client whose one FrameLayout root is swapped between three
 * screens: a server list, a login form and a full-screen WebView. Every screen switch goes through
 * setRoot and first destroys the previous game WebView, while currentScreen and selectedServer
 * record where the back button should lead. Login runs on a one-thread executor, and its result
 * comes back to the UI thread through mainHandler before the game page opens. In the WebView, a
 * script injected after each page load wraps the page's chat functions and calls a JavaScript
 * bridge, which posts to the UI thread to raise deduplicated system notifications. Menu screens
 * are drawn with sliced bitmap drawables and sized by a dp() helper that scales with the shorter
 * screen side.
 */
package online.valdavel.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screens are rebuilt from new view objects on every switch, so no view outlives its screen except
 * gameWebView; callbacks that hold views must check that those views are still attached before
 * touching them.
 */
public final class MainActivity extends Activity {
    private static final int GOLD = Color.rgb(255, 213, 111);
    private static final int GOLD_LIGHT = Color.rgb(255, 239, 180);
    @SuppressWarnings("unused")
    private static final int GOLD_DARK = Color.rgb(101, 64, 22);
    private static final int TEXT = Color.rgb(255, 247, 220);
    private static final int MUTED = Color.rgb(224, 198, 143);
    private static final int INPUT_TEXT = Color.rgb(255, 246, 220);
    @SuppressWarnings("unused")
    private static final int INPUT_HINT = Color.rgb(171, 143, 89);
    /**
     * Alpha 180 of 255, so the panel fill is about 70 percent opaque over the poster.
     */
    private static final int PANEL = Color.argb(180, 6, 16, 22);
    /**
     * Black at alpha 80 of 255, laid over the poster by setRoot to darken it behind the menus.
     */
    private static final int SCRIM = Color.argb(80, 0, 0, 0);
    private static final String TAG = "DwarBattleClient";
    private static final String CHAT_NOTIFICATION_CHANNEL_ID = "chat_messages";
    /**
     * Passed only to requestPermissions; the permission is checked again each time a notification
     * is about to be posted, so a later grant takes effect with no extra handling.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2401;
    /**
     * Given in dp units and converted through dp(); the same value sets the title bar height in
     * baseScene and pushes the poster and scrim down in setRoot, so the two stay aligned only
     * while both read this constant.
     */
    private static final int TOP_BAR_HEIGHT = 38;
    /**
     * Injected after each page load. It finds the bridge in its own window or the top window,
     * wraps chatNotifyOnNewMessage and chatReceiveMessage in the current, top, chat and main
     * frames, and marks each wrapper so a repeated injection never wraps twice. The notify wrapper
     * forwards in a finally block even if the page function throws; the receive wrapper forwards
     * only when the original did not return false. Text is stripped of tags, with line breaks
     * turned into spaces and whitespace collapsed, then cut to 180 characters.
     */
    private static final String CHAT_NOTIFICATION_HOOK_SCRIPT =
            "(function(){"
                    + "var root=(function(){try{return window.top||window;}catch(e){return window;}})();"
                    + "function bridge(){try{return window.DwarAndroid||(root&&root.DwarAndroid);}catch(e){return window.DwarAndroid;}}"
                    + "function log(s){try{var b=bridge();if(b&&b.log){b.log(String(s));}}catch(e){}}"
                    + "function clean(v){var d=document.createElement('div');d.innerHTML=String(v||'').replace(/<br\\s*\\/?\\s*>/gi,' ');"
                    + "var s=(d.textContent||d.innerText||'');return s.replace(/\\s+/g,' ').replace(/^\\s+|\\s+$/g,'').substring(0,180);}"
                    + "function unwrap(msg){try{return msg&&msg.object?msg.object['chat|message'].message.msg:msg;}catch(e){return msg;}}"
                    + "function has(list,id){if(!list){return false;}if(list.indexOf){return list.indexOf(id)>=0||list.indexOf(String(id))>=0;}for(var k in list){if(list[k]==id||k==id){return true;}}return false;}"
                    + "function c(win,n,f){try{return typeof win[n]==='undefined'?f:win[n];}catch(e){return f;}}"
                    + "function myId(win,id){return parseInt(id||(win.session&&win.session.id)||(win.CHAT&&win.CHAT.my_id)||root.myId||0,10)||0;}"
                    + "function isPrivate(win,msg,id){if(!msg||!id||msg.user_id==id){return false;}var def=(win.msg_type&&win.msg_type.def!==undefined)?win.msg_type.def:0;if(msg.type!==undefined&&msg.type!=def){return false;}var ch=parseInt(msg.channel,10)||0;var user=(win.channels&&win.channels.user!==undefined)?parseInt(win.channels.user,10):2;"
                    + "if(ch==user||(ch&user)){return true;}if(msg.to_user_ids&&has(msg.to_user_ids,id)){return true;}if(msg.to_user_nicks&&msg.to_user_nicks[id]!==undefined){return true;}return false;}"
                    + "function send(win,raw,id,src){try{var b=bridge();if(!b||!b.notifyChat){return;}var msg=unwrap(raw);var uid=myId(win,id);if(!isPrivate(win,msg,uid)){return;}var text=clean(msg.msg_text);if(!text){return;}var nick=clean(msg.user_nick||'');var mid=msg.id?String(msg.id):(src+':'+nick+':'+text);root.__dwarAndroidNotifiedIds=root.__dwarAndroidNotifiedIds||{};if(root.__dwarAndroidNotifiedIds[mid]){return;}root.__dwarAndroidNotifiedIds[mid]=true;log('notify '+src+' id='+mid+' nick='+nick);b.notifyChat(nick,text,'private',mid);}catch(e){log('send error '+e);}}"
                    + "function hookNotify(win){try{if(!win||typeof win.chatNotifyOnNewMessage!=='function'||win.chatNotifyOnNewMessage.__dwarAndroidHooked){return false;}var orig=win.chatNotifyOnNewMessage;win.chatNotifyOnNewMessage=function(msg,id){var r;try{r=orig.apply(this,arguments);}finally{send(win,msg,id,'notify');}return r;};win.chatNotifyOnNewMessage.__dwarAndroidHooked=true;return true;}catch(e){return false;}}"
                    + "function hookReceive(win){try{if(!win||typeof win.chatReceiveMessage!=='function'||win.chatReceiveMessage.__dwarAndroidHooked){return false;}var orig=win.chatReceiveMessage;win.chatReceiveMessage=function(msg){var r=orig.apply(this,arguments);if(r!==false){send(win,msg,null,'receive');}return r;};win.chatReceiveMessage.__dwarAndroidHooked=true;return true;}catch(e){return false;}}"
                    + "function hookAll(){var n=0,r=0,ws=[window,root];try{if(root.frames&&root.frames.chat){ws.push(root.frames.chat);}}catch(e){}try{if(root.frames&&root.frames.main_frame&&root.frames.main_frame.frames&&root.frames.main_frame.frames.main){ws.push(root.frames.main_frame.frames.main);}}catch(e){}"
                    + "for(var i=0;i<ws.length;i++){if(hookNotify(ws[i])){n++;}if(hookReceive(ws[i])){r++;}}if(n||r){log('hooks notify='+n+' receive='+r);}return !!(n||r);}"
                    + "hookAll();if(!root.__dwarAndroidHookTimer){var tries=0;root.__dwarAndroidHookTimer=setInterval(function(){tries++;hookAll();if(tries>240){clearInterval(root.__dwarAndroidHookTimer);root.__dwarAndroidHookTimer=null;}},500);}"
                    + "})();";

    /**
     * Posts work to the UI thread: login results from the executor and bridge calls that arrive on
     * the WebView's JavaScript thread both land here before touching views or notification state.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so login attempts queue and run one at a time; onDestroy shuts it down with
     * shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set once as the content view in onCreate; setRoot only replaces its children.
     */
    private FrameLayout root;
    /**
     * At most one game WebView exists at a time; destroyGameWebView releases it before any other
     * screen is shown.
     */
    private WebView gameWebView;
    /**
     * Read only by onBackPressed, to decide whether back returns from login to the server list.
     */
    private Screen currentScreen = Screen.SERVER_SELECTION;
    /**
     * Set when a server is chosen or a game opens and cleared on the server list; onBackPressed
     * needs it non-null to step back from login.
     */
    private ServerConfig selectedServer;
    /**
     * Created in onCreate before any WebView exists, because every request of every configured
     * WebView and the settings dialog's clear button go through it.
     */
    private ResourceCache resourceCache;
    /**
     * Insertion-ordered, so the first element is always the oldest id; capped at 80 entries. It is
     * touched only on the UI thread through showChatNotification.
     */
    private final LinkedHashSet<String> shownChatNotificationIds = new LinkedHashSet<>();
    /**
     * Starts at 3000 and is incremented before use, so the first notification id is 3001 and ids
     * then cycle within 3001 to 3900.
     */
    private int chatNotificationId = 3000;

    /**
     * The order matters: window setup and cookie acceptance happen before any view exists, the
     * notification channel exists before any notification can be posted, and resourceCache is
     * ready before the first WebView can send a request through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        enterFullscreen();
        // Turns on cookie storage for the whole process so the game WebView keeps the session
        // cookies its pages set.
        CookieManager.getInstance().setAcceptCookie(true);
        // On API 26 and later a notification without an existing channel is not shown, so the
        // channel is created at every launch.
        createChatNotificationChannel();
        requestChatNotificationPermission();
        resourceCache = new ResourceCache(this);

        root = new FrameLayout(this);
        setContentView(root);
        showServerSelection();
    }

    /**
     * Only the game WebView is destroyed here; popup WebViews are destroyed by their dialog's
     * dismiss listener. shutdownNow interrupts a login still running, and its posted callback then
     * finds its views detached and does nothing.
     */
    @Override
    protected void onDestroy() {
        if (gameWebView != null) {
            gameWebView.destroy();
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Dialogs and the notification shade take window focus and can bring the system bars back, so
     * the fullscreen flags are applied again each time focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enterFullscreen();
        }
    }

    /**
     * Back first walks the WebView's own history, then steps from login to the server list, and
     * otherwise falls to the default, which closes the activity, for example on the server list or
     * in the game with no history left.
     */
    @Override
    public void onBackPressed() {
        if (gameWebView != null && gameWebView.canGoBack()) {
            gameWebView.goBack();
            return;
        }
        if (currentScreen == Screen.LOGIN && selectedServer != null) {
            showServerSelection();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Clears selectedServer and destroys any game WebView, so this screen always starts from a
     * clean state.
     */
    private void showServerSelection() {
        currentScreen = Screen.SERVER_SELECTION;
        selectedServer = null;
        destroyGameWebView();
        FrameLayout screen = baseScene("ВОЙТИ В ИГРУ");
        // A one-element array lets the row and button lambdas share and change the selection. It
        // starts at the first server, or null when the list is empty, which leaves the select
        // button disabled for good because there are no rows to click.
        final ServerConfig[] selected = {
                ServerConfig.SERVERS.isEmpty() ? null : ServerConfig.SERVERS.get(0)
        };
        LinearLayout panel = serverDialogPanel();
        // The header's close button on this first screen calls finish(), so it closes the activity
        // instead of going back.
        panel.addView(
                dialogHeader("Выбор сервера", v -> finish()),
                new LinearLayout.LayoutParams(match(), dp(46))
        );

        LinearLayout serverList = new LinearLayout(this);
        serverList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.addView(serverList, new ScrollView.LayoutParams(match(), wrap()));
        // The scroll area shows between one and four rows, each 72 dp (a 70 dp row plus a 1 dp
        // divider with a little spare). For example, 6 servers give a 288 dp viewport and the last
        // two rows scroll; an empty list still keeps a 72 dp empty area.
        int visibleRows = Math.min(Math.max(ServerConfig.SERVERS.size(), 1), 4);
        panel.addView(
                scrollView,
                new LinearLayout.LayoutParams(match(), dp(visibleRows * 72))
        );

        Button selectButton = redButton("Выбрать");
        selectButton.setEnabled(selected[0] != null);
        selectButton.setOnClickListener(v -> {
            if (selected[0] != null) {
                selectedServer = selected[0];
                showLogin(selected[0]);
            }
        });
        panel.addView(
                selectButton,
                marginParams(dp(150), dp(44), 0, dp(8), 0, dp(10))
        );
        // Rows are rendered after the button exists, but row clicks only change selected[0] and
        // redraw the list; they never change the button's enabled state.
        renderServerRows(serverList, selected);
        addServerDialog(screen, panel);
        setRoot(screen);
    }

    /**
     * Builds the login form for the given server. Credentials are saved again on every text
     * change, and login is enabled only while both fields hold something.
     */
    private void showLogin(ServerConfig server) {
        currentScreen = Screen.LOGIN;
        destroyGameWebView();
        FrameLayout screen = baseScene("ВОЙТИ В ИГРУ");
        LinearLayout panel = serverDialogPanel();
        panel.addView(
                dialogHeader("Вход в игру", v -> showServerSelection()),
                new LinearLayout.LayoutParams(match(), dp(46))
        );

        EditText email = input("Логин или e-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input("Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());

        Button login = greenButton("Играть");
        login.setEnabled(false);
        // Loaded before the watcher is attached but written into the fields only after it, so
        // setting the text runs the watcher once per field and the login button is already enabled
        // when both saved values are non-empty.
        SavedCredentials credentials = SavedCredentials.load(this, server);
        ProgressBar progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        TextView error = text("");
        error.setGravity(Gravity.CENTER);
        error.setTextColor(Color.rgb(130, 42, 24));

        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The login name is trimmed for this check and for saving, but the password is
                // not, so a password of only spaces still counts as present.
                login.setEnabled(email.getText().toString().trim().length() > 0
                        && password.getText().toString().length() > 0);
                // Runs on every keystroke, so the stored credentials follow the fields even if
                // login is never pressed, and filling the fields from storage writes the same
                // values back.
                SavedCredentials.save(MainActivity.this, server,
                        email.getText().toString().trim(),
                        password.getText().toString());
            }
        };
        email.addTextChangedListener(watcher);
        password.addTextChangedListener(watcher);
        email.setText(credentials.email);
        password.setText(credentials.password);
        login.setOnClickListener(v -> submitLogin(server, email, password, login, progress, error));

        Button register = redButton("Регистрация");
        // Registration skips the login request and opens the game WebView directly at the server's
        // registration address.
        register.setOnClickListener(v -> showGame(server, server.registerUrl()));

        Button changeServer = redButton("Выбрать сервер");
        // Set smaller than the other red buttons so the two-word label fits inside the fixed 196
        // dp action column.
        setGameTextSize(changeServer, 15);
        changeServer.setOnClickListener(v -> showServerSelection());

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(14), dp(10), dp(14), dp(12));

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView selectedServerLabel = dialogBodyText("Выбран сервер: " + server.title);
        selectedServerLabel.setGravity(Gravity.LEFT);
        form.addView(
                selectedServerLabel,
                marginParams(match(), wrap(), 0, 0, 0, dp(8))
        );
        form.addView(
                email,
                marginParams(match(), dp(42), 0, 0, 0, dp(6))
        );
        form.addView(
                password,
                marginParams(match(), dp(42), 0, 0, 0, dp(8))
        );
        form.addView(
                login,
                marginParams(match(), dp(48), 0, 0, 0, dp(4))
        );
        form.addView(progress, marginParams(wrap(), wrap(), 0, 0, 0, 0));
        form.addView(
                error,
                marginParams(match(), wrap(), 0, dp(2), 0, 0)
        );

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setGravity(Gravity.CENTER);
        actions.addView(
                register,
                marginParams(match(), dp(48), 0, 0, 0, dp(12))
        );
        actions.addView(
                changeServer,
                marginParams(match(), dp(58), 0, 0, 0, 0)
        );

        // The form takes the width left over by its weight of 1, while the action column stays 196
        // dp wide with an 18 dp gap.
        content.addView(form, new LinearLayout.LayoutParams(0, wrap(), 1));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(dp(196), wrap());
        actionParams.setMargins(dp(18), 0, 0, 0);
        content.addView(actions, actionParams);
        panel.addView(
                content,
                new LinearLayout.LayoutParams(match(), wrap())
        );
        addServerDialog(screen, panel);
        setRoot(screen);
    }

    /**
     * The field values are read on the UI thread before the task is submitted, because views must
     * not be read from the executor thread.
     */
    private void submitLogin(
            ServerConfig server,
            EditText email,
            EditText password,
            Button login,
            ProgressBar progress,
            TextView error
    ) {
        // Disabling the button first stops a second submit while one login is still in flight.
        login.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        error.setText("");
        String loginName = email.getText().toString().trim();
        String passwordValue = password.getText().toString();
        executor.submit(() -> {
            LoginClient.LoginResult result;
            // Any exception from the login call becomes an error result whose text is a
            // connection-error prefix plus the exception message, so the UI path below never has
            // to deal with exceptions.
            try {
                result = LoginClient.login(server, loginName, passwordValue);
            } catch (Exception e) {
                result = LoginClient.LoginResult.error("Ошибка соединения: " + e.getMessage());
            }
            // A copy that is effectively final, so the posted lambda can capture the value of the
            // reassigned variable.
            LoginClient.LoginResult finalResult = result;
            mainHandler.post(() -> {
                // If the user left this screen meanwhile, setRoot has detached these views and the
                // result is dropped, including a successful login, which then does not open the
                // game.
                if (!login.isAttachedToWindow()) {
                    return;
                }
                progress.setVisibility(View.GONE);
                // Recomputed from the current fields, since the user may have edited them while
                // the request was running.
                login.setEnabled(email.getText().toString().trim().length() > 0
                        && password.getText().toString().length() > 0);
                if (finalResult.success) {
                    showGame(server, server.mainUrl());
                } else {
                    error.setText(finalResult.error);
                }
            });
        });
    }

    /**
     * The WebView is configured before it is attached and before loadUrl, so the bridge, the
     * request interception and the URL filter are all in place for the first page. setRoot
     * attaches a WebView directly, without the poster and scrim used for menus.
     */
    private void showGame(ServerConfig server, String entryUrl) {
        currentScreen = Screen.GAME;
        selectedServer = server;
        destroyGameWebView();

        WebView webView = new WebView(this);
        configureWebView(webView);
        gameWebView = webView;
        setRoot(webView);
        webView.loadUrl(entryUrl);
    }

    /**
     * Used both for the game WebView and for every popup WebView, so popups get the same settings,
     * bridge, cache interception, URL filter and script injection.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Together with the next line this makes window.open from page scripts reach
        // onCreateWindow below instead of loading in the same view.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Lets pages loaded over https also load subresources over plain http.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Third-party cookie acceptance is set per WebView, so it has to be repeated for every
        // WebView this method configures.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Exposed as window.DwarAndroid, the name the injected script looks for in its own window
        // and in the top window.
        webView.addJavascriptInterface(new ChatNotificationBridge(), "DwarAndroid");

        webView.setWebViewClient(new WebViewClient() {
            // Runs after each finished page load; the script guards against wrapping twice and
            // against a second retry timer, so injecting it again into the same document does not
            // double the notifications.
            @Override
            public void onPageFinished(WebView view, String url) {
                injectChatNotificationHook(view);
            }

            // Returning true cancels the navigation, so a link with a scheme other than http or
            // https, or with no scheme at all, is neither loaded nor handed to another app.
            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldBlock(request.getUrl());
            }

            // Every resource request goes through the cache; by the WebView contract a null return
            // lets the WebView fetch the resource itself.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request
            ) {
                return resourceCache.intercept(request);
            }

            // Overload called by older platform versions; it applies the same scheme rule to a
            // parsed URL.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldBlock(Uri.parse(url));
            }

            // Overload called by older platform versions; it has no request object, so null is
            // passed for the request details.
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return resourceCache.intercept(Uri.parse(url), null);
            }

            // The scheme comparison ignores case, so HTTPS passes just like https.
            private boolean shouldBlock(Uri uri) {
                String scheme = uri.getScheme();
                return scheme == null
                        || (!"http".equalsIgnoreCase(scheme)
                        && !"https".equalsIgnoreCase(scheme));
            }
        });
        // The chrome client routes page popups into a full-screen dialog.
        webView.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public boolean onCreateWindow(
                    WebView view,
                    boolean isDialog,
                    boolean isUserGesture,
                    Message resultMsg
            ) {
                // The popup is a new WebView inside a dialog. Handing it to the transport and
                // sending resultMsg gives it to the opener, and returning true reports that the
                // window was created.
                WebView popup = new WebView(MainActivity.this);
                configureWebView(popup);
                Dialog dialog = popupDialog(popup);
                // This replaces the chrome client set by configureWebView, so window.close() in
                // the popup dismisses the dialog, but the popup itself no longer creates further
                // popup windows.
                popup.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        dialog.dismiss();
                    }
                });
                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popup);
                resultMsg.sendToTarget();
                dialog.show();
                return true;
            }
        });
    }

    /**
     * evaluateJavascript must run on the UI thread, which is where onPageFinished calls it. In the
     * script, a message is private only if its type equals the page's default type, it is not the
     * user's own, and its channel equals the user channel (2 when the page defines none) or shares
     * a bit with it, or it lists the user among recipients. For example, channel 6 with user
     * channel 2 gives 6 & 2 = 2, so it counts. The script retries hooking every 500 ms and stops
     * after more than 240 ticks, about two minutes.
     */
    private void injectChatNotificationHook(WebView view) {
        if (view == null) {
            return;
        }
        Log.d(TAG, "Injecting chat notification hook");
        view.evaluateJavascript(CHAT_NOTIFICATION_HOOK_SCRIPT, null);
    }

    /**
     * Below API 26 there are no channels and the builder falls back in showChatNotification.
     * Creating a channel whose id already exists keeps the importance the user chose for it.
     */
    private void createChatNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHAT_NOTIFICATION_CHANNEL_ID,
                "Chat messages",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Dwar Battle chat messages");
        manager.createNotificationChannel(channel);
    }

    /**
     * The runtime permission exists only from API 33; on older versions, or when it is already
     * granted, nothing is requested.
     */
    private void requestChatNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, NOTIFICATION_PERMISSION_REQUEST);
    }

    /**
     * Runs on the UI thread, posted by the bridge. Text is trimmed first, so a message that is
     * only whitespace is skipped. The id is recorded before the permission check, so a message
     * skipped for lack of permission is not shown again later.
     */
    private void showChatNotification(String nick, String text, String messageId) {
        // At most 220 characters; for example, a 300-character text becomes its first 217
        // characters plus "...".
        String safeText = trimForNotification(text, 220);
        if (safeText.length() == 0 || !rememberChatNotificationId(messageId)) {
            Log.d(TAG, "Skip chat notification: empty or duplicate");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Skip chat notification: permission not granted");
            return;
        }

        String safeNick = trimForNotification(nick, 64);
        // With no nick the title falls back to a fixed app title; otherwise it names the sender,
        // whose nick is cut to 64 characters.
        String title = safeNick.length() == 0
                ? "Dwar Battle"
                : "Вам сообщение от игрока " + safeNick;
        Intent openIntent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, tapping the notification brings back the running activity
        // instead of stacking a new one on top of it.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all chat notifications share one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting API 31 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHAT_NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(safeText)
                .setStyle(new Notification.BigTextStyle().bigText(safeText))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());

        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            Log.d(TAG, "Posting chat notification: " + title + " / " + safeText);
            // A new id for each post, so notifications pile up instead of replacing each other
            // until the counter wraps and starts reusing old ids.
            manager.notify(nextChatNotificationId(), builder.build());
        }
    }

    /**
     * Returns false only for an id already seen. A null or empty id is never recorded and always
     * passes, so such messages are not deduplicated here. When an 81st distinct id is added, the
     * oldest is removed, so an id can show again once 80 newer ones have passed. The script keeps
     * its own id map on the top window, which a new top document starts empty; this set lasts as
     * long as the activity.
     */
    private boolean rememberChatNotificationId(String messageId) {
        if (messageId == null || messageId.length() == 0) {
            return true;
        }
        if (shownChatNotificationIds.contains(messageId)) {
            return false;
        }
        shownChatNotificationIds.add(messageId);
        while (shownChatNotificationIds.size() > 80) {
            String oldest = shownChatNotificationIds.iterator().next();
            shownChatNotificationIds.remove(oldest);
        }
        return true;
    }

    /**
     * Wraps after 3900; for example, 3900 becomes 3901, which is over the limit, so 3001 is
     * returned. The value 3000 itself is never used.
     */
    private int nextChatNotificationId() {
        chatNotificationId += 1;
        if (chatNotificationId > 3900) {
            chatNotificationId = 3001;
        }
        return chatNotificationId;
    }

    /**
     * Turns null into an empty string and collapses runs of whitespace, newlines included, into
     * single spaces before measuring. The Math.max guard only matters for maxLength below 3, where
     * the result is just "..." and longer than maxLength; callers here pass 220 and 64.
     */
    private String trimForNotification(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String clean = value.replaceAll("\\s+", " ").trim();
        if (clean.length() <= maxLength) {
            return clean;
        }
        return clean.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * The 60 dp bar holds the close button and the popup takes the rest of the height by weight 1.
     */
    private Dialog popupDialog(WebView popup) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        bar.setPadding(dp(8), dp(8), dp(8), dp(8));

        ImageButton close = imageButton(R.drawable.dwar_window_close_button);
        close.setContentDescription("Закрыть");
        close.setOnClickListener(v -> dialog.dismiss());
        bar.addView(close, new LinearLayout.LayoutParams(dp(46), dp(46)));

        frame.addView(bar, new LinearLayout.LayoutParams(match(), dp(60)));
        frame.addView(popup, new LinearLayout.LayoutParams(match(), 0, 1));
        dialog.setContentView(frame);
        // Every way of closing the dialog, whether the close button, window.close() in the page or
        // the back key, ends here, so the popup WebView is always destroyed with its dialog.
        dialog.setOnDismissListener(d -> popup.destroy());
        // The window is stretched to full screen in the show listener, because its size is applied
        // once show() has set the dialog's window up.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(match(), match());
            }
        });
        return dialog;
    }

    /**
     * Called before every screen change; setRoot alone would only detach the old WebView from the
     * root, not destroy it.
     */
    private void destroyGameWebView() {
        if (gameWebView != null) {
            gameWebView.destroy();
            gameWebView = null;
        }
    }

    /**
     * Returns a FrameLayout, which setRoot places straight over the poster with no scroll wrapper.
     * The settings button's 48 dp top margin puts it 10 dp below the 38 dp title bar.
     */
    private FrameLayout baseScene(String title) {
        FrameLayout screen = new FrameLayout(this);

        TextView topBarTitle = new TextView(this);
        topBarTitle.setText(title);
        topBarTitle.setTextColor(GOLD_LIGHT);
        setGameTextSize(topBarTitle, 20);
        topBarTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        topBarTitle.setGravity(Gravity.CENTER);
        topBarTitle.setShadowLayer(2, 0, 1, Color.BLACK);
        topBarTitle.setBackground(headerBackground());
        screen.addView(topBarTitle, new FrameLayout.LayoutParams(match(), dp(TOP_BAR_HEIGHT), Gravity.TOP));

        ImageButton settings = imageButton(R.drawable.dwar_settings_button);
        settings.setContentDescription("Настройки");
        settings.setOnClickListener(v -> showSettingsDialog());
        FrameLayout.LayoutParams settingsParams = new FrameLayout.LayoutParams(dp(64), dp(45));
        settingsParams.gravity = Gravity.TOP | Gravity.LEFT;
        settingsParams.setMargins(dp(10), dp(48), 0, 0);
        screen.addView(settings, settingsParams);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.dwar_start_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(190), dp(152));
        logoParams.gravity = Gravity.TOP | Gravity.RIGHT;
        logoParams.setMargins(0, dp(40), dp(18), 0);
        screen.addView(logo, logoParams);
        return screen;
    }

    private void addScenePanel(FrameLayout screen, LinearLayout panel) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                match(), wrap(), Gravity.CENTER
        );
        // Margins keep the panel clear of the title bar and the screen edges while it stays
        // centred.
        params.setMargins(dp(24), dp(88), dp(24), dp(28));
        screen.addView(panel, params);
    }

    private LinearLayout formPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(18), dp(18), dp(18));
        panel.setBackground(panelBackground());
        return panel;
    }

    /**
     * The title takes all the width left by its weight of 1, and the close button keeps a fixed 46
     * dp square at the right.
     */
    private LinearLayout dialogHeader(String title, View.OnClickListener close) {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), 0, dp(6), 0);

        header.addView(
                dialogTitle(title),
                new LinearLayout.LayoutParams(0, match(), 1)
        );

        ImageButton button = imageButton(R.drawable.dwar_window_close_button);
        button.setContentDescription("Закрыть");
        button.setOnClickListener(close);
        header.addView(button, new LinearLayout.LayoutParams(dp(46), dp(46)));
        return header;
    }

    private LinearLayout serverDialogPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        // Each call decodes a new set of nine bitmaps for this panel.
        panel.setBackground(panelTexture());
        return panel;
    }

    /**
     * Rebuilds the whole list on every click rather than restyling the rows. Selection is compared
     * by reference, so only the same ServerConfig instance from SERVERS is marked.
     */
    private void renderServerRows(
            LinearLayout serverList,
            ServerConfig[] selected
    ) {
        serverList.removeAllViews();
        for (int index = 0; index < ServerConfig.SERVERS.size(); index += 1) {
            ServerConfig server = ServerConfig.SERVERS.get(index);
            boolean isSelected = server == selected[0];
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), 0, dp(12), 0);
            row.setBackgroundColor(
                    isSelected ? Color.argb(38, 142, 83, 23) : Color.TRANSPARENT
            );
            // The listener captures this row's server and the shared array, so re-rendering from
            // inside the click draws the new selection.
            row.setOnClickListener(v -> {
                selected[0] = server;
                renderServerRows(serverList, selected);
            });

            ImageView marker = new ImageView(this);
            marker.setImageResource(
                    isSelected ? R.drawable.dwar_server_selected
                            : R.drawable.dwar_server_unselected
            );
            marker.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams markerParams =
                    new LinearLayout.LayoutParams(dp(46), dp(46));
            markerParams.setMargins(0, 0, dp(10), 0);
            row.addView(marker, markerParams);

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = serverRowTitle(server.title.toUpperCase());
            TextView subtitle = serverRowSubtitle("Регистрация открыта");
            text.addView(title, new LinearLayout.LayoutParams(match(), wrap()));
            text.addView(subtitle, new LinearLayout.LayoutParams(match(), wrap()));
            row.addView(text, new LinearLayout.LayoutParams(0, match(), 1));

            serverList.addView(
                    row,
                    new LinearLayout.LayoutParams(match(), dp(70))
            );
            // Dividers go only between rows, so N servers give N-1 dividers and N*70 + (N-1) dp,
            // which fits the N*72 dp height that showServerSelection reserves for up to four rows.
            if (index < ServerConfig.SERVERS.size() - 1) {
                serverList.addView(
                        serverDivider(),
                        new LinearLayout.LayoutParams(match(), dp(1))
                );
            }
        }
    }

    /**
     * Centred, with a 64 dp top margin that keeps the panel below the 38 dp title bar.
     */
    private void addServerDialog(FrameLayout screen, LinearLayout panel) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dialogWidth(), wrap(), Gravity.CENTER
        );
        params.setMargins(dp(18), dp(64), dp(18), dp(18));
        screen.addView(panel, params);
    }

    /**
     * The panel is at most 520 dp wide and never closer than 18 dp to either screen edge. For
     * example, at a scale of 2 on a 1280 px wide screen this gives min(1040, 1208) = 1040 px.
     */
    private int dialogWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.min(dp(520), metrics.widthPixels - dp(36));
    }

    private TextView title(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(GOLD_LIGHT);
        setGameTextSize(view, 34);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setShadowLayer(3, 0, 2, Color.BLACK);
        return view;
    }

    private TextView dialogTitle(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Color.rgb(96, 52, 25));
        setGameTextSize(view, 20);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setPadding(dp(14), 0, dp(14), dp(1));
        view.setBackground(titlePlateTexture());
        return view;
    }

    private TextView serverRowTitle(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Color.rgb(103, 59, 30));
        setGameTextSize(view, 21);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setGravity(Gravity.LEFT);
        return view;
    }

    private TextView serverRowSubtitle(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Color.rgb(75, 124, 30));
        setGameTextSize(view, 16);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setGravity(Gravity.LEFT);
        return view;
    }

    private TextView dialogBodyText(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Color.rgb(96, 52, 25));
        setGameTextSize(view, 17);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(MUTED);
        setGameTextSize(view, 19);
        return view;
    }

    /**
     * The text size goes through setGameTextSize, so input text scales with the layout and not
     * with the system font size.
     */
    private EditText input(String hint, int inputType) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setSingleLine(true);
        setGameTextSize(input, 18);
        input.setTextColor(Color.rgb(70, 45, 26));
        input.setHintTextColor(Color.rgb(132, 98, 55));
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setBackground(inputBackground());
        return input;
    }

    private GradientDrawable inputBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(245, 222, 174));
        background.setCornerRadius(dp(3));
        background.setStroke(dp(1), Color.rgb(143, 96, 45));
        return background;
    }

    /**
     * The label is upper-cased here and setAllCaps(false) stops the platform from changing it
     * again. Green buttons use the same textures for the normal and pressed states.
     */
    private Button greenButton(String value) {
        Button button = new Button(this);
        button.setText(value.toUpperCase());
        button.setTextColor(Color.WHITE);
        setGameTextSize(button, 22);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setShadowLayer(2, 0, 2, Color.rgb(3, 21, 35));
        button.setBackground(greenButtonBackground());
        prepareGameButton(button);
        return button;
    }

    private Button redButton(String value) {
        Button button = new Button(this);
        button.setText(value.toUpperCase());
        button.setTextColor(GOLD_LIGHT);
        setGameTextSize(button, 18);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setShadowLayer(2, 0, 2, Color.BLACK);
        button.setBackground(redButtonBackground());
        prepareGameButton(button);
        return button;
    }

    private Button flatButton(String value) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextColor(GOLD);
        setGameTextSize(button, 17);
        button.setAllCaps(false);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    /**
     * Zeroing the minimum sizes makes the dp heights that callers pass in layout params exact; a
     * default Button would otherwise enforce its own minimum height and width.
     */
    private void prepareGameButton(Button button) {
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setPadding(dp(8), 0, dp(8), dp(1));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
    }

    /**
     * The picture is the background resource, so it stretches to the whole button size given by
     * the layout params; no foreground image is set.
     */
    private ImageButton imageButton(int backgroundRes) {
        ImageButton button = new ImageButton(this);
        button.setImageDrawable(null);
        button.setBackgroundResource(backgroundRes);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    private GradientDrawable headerBackground() {
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.rgb(145, 43, 20), Color.rgb(88, 21, 13)}
        );
        background.setStroke(dp(1), Color.rgb(112, 37, 16));
        return background;
    }

    private GradientDrawable panelBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(PANEL);
        background.setCornerRadius(dp(4));
        background.setStroke(dp(1), Color.argb(210, 97, 71, 35));
        return background;
    }

    /**
     * Нарезка панели на 9 кусков: углы рисуются в своём размере,
     * а края и центр заполняются повторением.
     */
    private Drawable panelTexture() {
        // Array order is row by row, as NineSlicePanelDrawable expects: the first resource index
        // is the column and the second is the row.
        return new NineSlicePanelDrawable(new Bitmap[]{
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_panel_0_0),
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_panel_1_0),
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_panel_2_0),
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_panel_0_1),
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_panel_1_1),
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_panel_2_1),
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_panel_0_2),
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_panel_1_2),
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_panel_2_2)
        });
    }

    private Drawable titlePlateTexture() {
        // Arguments are the left end, the tiled middle and the right end, in that order.
        return new ThreeSliceTextureDrawable(
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_nick_panel_0),
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_nick_panel_1),
                BitmapFactory.decodeResource(getResources(), R.drawable.dwar_nick_panel_2)
        );
    }

    private View serverDivider() {
        View divider = new View(this);
        divider.setBackgroundColor(Color.argb(120, 176, 142, 88));
        return divider;
    }

    private StateListDrawable redButtonBackground() {
        return texturedButtonBackground(
                R.drawable.dwar_btn_red_cap,
                R.drawable.dwar_btn_red_fill,
                R.drawable.dwar_btn_red_down_cap,
                R.drawable.dwar_btn_red_down_fill
        );
    }

    private StateListDrawable greenButtonBackground() {
        return texturedButtonBackground(
                R.drawable.dwar_btn_green_cap,
                R.drawable.dwar_btn_green_fill,
                R.drawable.dwar_btn_green_cap,
                R.drawable.dwar_btn_green_fill
        );
    }

    /**
     * StateListDrawable picks the first entry whose state matches, so disabled must come before
     * pressed, and the empty state set, which matches everything, must come last.
     */
    private StateListDrawable texturedButtonBackground(
            int normalCapRes,
            int normalFillRes,
            int downCapRes,
            int downFillRes
    ) {
        StateListDrawable background = new StateListDrawable();
        background.addState(
                new int[]{-android.R.attr.state_enabled},
                buttonTexture(R.drawable.dwar_btn_disabled_cap, R.drawable.dwar_btn_disabled_fill)
        );
        background.addState(
                new int[]{android.R.attr.state_pressed},
                buttonTexture(downCapRes, downFillRes)
        );
        background.addState(
                new int[]{},
                buttonTexture(normalCapRes, normalFillRes)
        );
        return background;
    }

    /**
     * Рисует кнопку как: кэп | заливка (растягивается) | зеркальный кэп.
     * Ширина кэпа считается по высоте кнопки с сохранением его пропорций.
     */
    private Drawable buttonTexture(int capRes, int fillRes) {
        // Each call decodes new bitmaps, so every button owns its own copies.
        return new ThreeSliceButtonDrawable(
                BitmapFactory.decodeResource(getResources(), capRes),
                BitmapFactory.decodeResource(getResources(), fillRes)
        );
    }

    /**
     * The dialog's only action clears the resource cache and closes itself. Its window is made
     * transparent so the panel texture's own edges show.
     */
    private void showSettingsDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout frame = serverDialogPanel();
        frame.addView(
                dialogHeader("Настройки", v -> dialog.dismiss()),
                new LinearLayout.LayoutParams(match(), dp(46))
        );

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(14), dp(12), dp(14), dp(12));

        TextView description = dialogBodyText("Кеш ресурсов хранится после перезапуска приложения.");
        description.setGravity(Gravity.CENTER);

        Button clearCache = redButton("Очистить кеш");
        clearCache.setOnClickListener(v -> {
            resourceCache.clear();
            Toast.makeText(this, "Кеш очищен", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });

        content.addView(
                description,
                marginParams(match(), wrap(), 0, 0, 0, dp(14))
        );
        content.addView(
                clearCache,
                marginParams(dp(220), dp(46), 0, 0, 0, dp(8))
        );
        frame.addView(content, new LinearLayout.LayoutParams(match(), wrap()));
        dialog.setContentView(frame);
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // At most 460 dp wide and at least 18 dp from each screen edge, with the height
                // following the content.
                window.setLayout(
                        Math.min(dp(460), getResources().getDisplayMetrics().widthPixels - dp(36)),
                        WindowManager.LayoutParams.WRAP_CONTENT
                );
            }
        });
        dialog.show();
    }

    /**
     * Sets both the window fullscreen flag and the system UI flags. With immersive sticky the bars
     * come back for a moment after a swipe and hide again by themselves.
     */
    private void enterFullscreen() {
        Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * A WebView fills the root directly. Any other view goes over the poster and scrim, which
     * start below the title bar: FrameLayouts, which every screen built by baseScene is, are added
     * as they are, and anything else is wrapped in a ScrollView that fills the viewport.
     */
    private void setRoot(View view) {
        root.removeAllViews();
        if (view instanceof WebView) {
            root.addView(view, new FrameLayout.LayoutParams(match(), match()));
            return;
        }

        FrameLayout menuRoot = new FrameLayout(this);

        ImageView background = new ImageView(this);
        background.setImageResource(R.drawable.legend_poster);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(
                match(), match()
        );
        backgroundParams.topMargin = dp(TOP_BAR_HEIGHT);
        menuRoot.addView(background, backgroundParams);

        View scrim = new View(this);
        scrim.setBackgroundColor(SCRIM);
        FrameLayout.LayoutParams scrimParams = new FrameLayout.LayoutParams(
                match(), match()
        );
        scrimParams.topMargin = dp(TOP_BAR_HEIGHT);
        menuRoot.addView(scrim, scrimParams);

        if (view instanceof FrameLayout) {
            menuRoot.addView(
                    view, new FrameLayout.LayoutParams(match(), match())
            );
        } else {
            ScrollView contentScroll = new ScrollView(this);
            contentScroll.setFillViewport(true);
            contentScroll.setBackgroundColor(Color.TRANSPARENT);
            contentScroll.addView(
                    view, new FrameLayout.LayoutParams(match(), match())
            );
            menuRoot.addView(
                    contentScroll, new FrameLayout.LayoutParams(match(), match())
            );
        }
        root.addView(menuRoot, new FrameLayout.LayoutParams(match(), match()));
    }

    /**
     * All four margins and both sizes are in pixels; callers pass dp() results or match()/wrap().
     */
    private LinearLayout.LayoutParams marginParams(
            int width,
            int height,
            int left,
            int top,
            int right,
            int bottom
    ) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(width, height);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    /**
     * Text size is set in pixels from dp(), so text grows with the same factor as the layout and
     * ignores the user's font scale. For example, size 20 at a scale of 2 becomes 40 px.
     */
    private void setGameTextSize(TextView textView, int sizeDp) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sizeDp));
    }

    /**
     * The scale is the smaller of the screen density and the shorter side divided by 540, but
     * never below 0.85. For example, a 1080x2400 screen at density 3 gives min(3, 2.0) = 2.0, so
     * dp(46) is 92 px; a 720x1280 screen at density 2 gives 1.33 and 61 px; a 400 px short side at
     * density 1 gives max(0.85, 0.74) = 0.85.
     */
    private int dp(int value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float designScale = Math.max(0.85f, Math.min(
                metrics.widthPixels, metrics.heightPixels
        ) / 540f);
        float layoutScale = Math.min(metrics.density, designScale);
        return Math.round(value * layoutScale);
    }

    private static int match() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    private static int wrap() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Only LOGIN is tested, in onBackPressed; the other values are just recorded.
     */
    private enum Screen {
        SERVER_SELECTION,
        LOGIN,
        GAME
    }

    /**
     * Its methods are called from the WebView's JavaScript thread, not the UI thread, and by any
     * page loaded in a WebView set up by configureWebView, popups included.
     */
    private final class ChatNotificationBridge {
        @JavascriptInterface
        public void notifyChat(String nick, String text, String kind, String id) {
            // kind is only logged; every call is treated the same way.
            Log.d(TAG, "notifyChat bridge call: kind=" + kind + ", id=" + id);
            // Posted because showChatNotification changes the id set and the counter, which are
            // not synchronized and are kept to the UI thread.
            mainHandler.post(() -> showChatNotification(nick, text, id));
        }

        @JavascriptInterface
        public void log(String message) {
            Log.d(TAG, "JS: " + message);
        }
    }

    /**
     * Draws one cap, the fill stretched across the middle and the cap again, mirrored, at the
     * right end.
     */
    private static final class ThreeSliceButtonDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final Rect destination = new Rect();
        private final Bitmap cap;
        private final Bitmap fill;
        private int alpha = 255;

        ThreeSliceButtonDrawable(Bitmap cap, Bitmap fill) {
            this.cap = cap;
            this.fill = fill;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (cap == null || fill == null || bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // The alpha is copied into the shared paint on every draw, so setAlpha only has to
            // store it and invalidate.
            paint.setAlpha(alpha);

            int h = bounds.height();
            // The cap keeps its aspect ratio at the button's height but never exceeds half the
            // width. For example, a 20x60 cap on a 90 px high button is 30 px wide; at 50 px width
            // it is cut to 25 px and no fill is drawn.
            int capW = Math.min(
                    Math.round(cap.getWidth() * ((float) h / cap.getHeight())),
                    bounds.width() / 2
            );
            int left = bounds.left + capW;
            int right = bounds.right - capW;

            destination.set(bounds.left, bounds.top, left, bounds.bottom);
            canvas.drawBitmap(cap, null, destination, paint);

            // The fill is skipped when the two caps already meet, because right would not be
            // greater than left.
            if (right > left) {
                destination.set(left, bounds.top, right, bounds.bottom);
                canvas.drawBitmap(fill, null, destination, paint);
            }

            destination.set(right, bounds.top, bounds.right, bounds.bottom);
            canvas.save();
            // Flipping horizontally around the centre of the right slot lets the left cap bitmap
            // serve as the right end.
            canvas.scale(-1, 1, destination.exactCenterX(), destination.exactCenterY());
            canvas.drawBitmap(cap, null, destination, paint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT, because the bitmaps may have transparent pixels and the alpha can be
            // lowered.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Draws a left end, a tiled middle and a right end, all scaled by one factor taken from the
     * fill's height.
     */
    private static final class ThreeSliceTextureDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final Rect destination = new Rect();
        private final Rect source = new Rect();
        private final Bitmap left;
        private final Bitmap fill;
        private final Bitmap right;
        private int alpha = 255;

        ThreeSliceTextureDrawable(Bitmap left, Bitmap fill, Bitmap right) {
            this.left = left;
            this.fill = fill;
            this.right = right;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (left == null || fill == null || right == null
                    || bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            paint.setAlpha(alpha);

            // A single factor keeps all three parts at the same height as the bounds, while their
            // widths keep their proportions.
            float scale = (float) bounds.height() / fill.getHeight();
            int leftW = Math.round(left.getWidth() * scale);
            int rightW = Math.round(right.getWidth() * scale);
            // Each end is limited to half the width, so on a narrow plate the ends touch and
            // tileFill gets an empty range and draws nothing.
            int leftInset = Math.min(leftW, bounds.width() / 2);
            int rightInset = Math.min(rightW, bounds.width() / 2);
            int innerLeft = bounds.left + leftInset;
            int innerRight = bounds.right - rightInset;

            drawPart(canvas, left, bounds.left, bounds.top, innerLeft, bounds.bottom);
            tileFill(canvas, innerLeft, bounds.top, innerRight, bounds.bottom, scale);
            drawPart(canvas, right, innerRight, bounds.top, bounds.right, bounds.bottom);
        }

        private void drawPart(Canvas canvas, Bitmap bitmap, int l, int t, int r, int b) {
            if (r <= l || b <= t) {
                return;
            }
            destination.set(l, t, r, b);
            canvas.drawBitmap(bitmap, null, destination, paint);
        }

        /**
         * Tiles the fill at its scaled width; the last tile is cropped from the source instead of
         * squeezed. For example, a 10x40 fill at height 80 gives scale 2 and 20 px tiles; a 50 px
         * middle gets 20, 20 and 10 px tiles, and the last takes round(10 / 2) = 5 source pixels.
         */
        private void tileFill(Canvas canvas, int l, int t, int r, int b, float scale) {
            if (r <= l || b <= t || scale <= 0f) {
                return;
            }
            int tileW = Math.max(1, Math.round(fill.getWidth() * scale));
            for (int x = l; x < r; x += tileW) {
                int targetW = Math.min(tileW, r - x);
                int sourceW = Math.max(1, Math.min(
                        fill.getWidth(), Math.round(targetW / scale)
                ));
                source.set(0, 0, sourceW, fill.getHeight());
                destination.set(x, t, x + targetW, b);
                canvas.drawBitmap(fill, source, destination, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Рисует большой контур панели из 9 частей: боковины и центр повторяются,
     * а четыре угла сохраняют форму и не растягиваются.
     */
    private static final class NineSlicePanelDrawable extends Drawable {
        /**
         * The insets come from the topLeft width and height, the topRight width and the bottomLeft
         * height, so the other corner bitmaps are drawn into boxes sized by those three.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final Bitmap topLeft;
        private final Bitmap top;
        private final Bitmap topRight;
        private final Bitmap left;
        private final Bitmap center;
        private final Bitmap right;
        private final Bitmap bottomLeft;
        private final Bitmap bottom;
        private final Bitmap bottomRight;
        private final Rect destination = new Rect();
        private final Rect source = new Rect();
        private int alpha = 255;

        /**
         * The nine parts are expected row by row: top left, top, top right, then the middle row,
         * then the bottom row, matching panelTexture.
         */
        NineSlicePanelDrawable(Bitmap[] parts) {
            topLeft = parts[0];
            top = parts[1];
            topRight = parts[2];
            left = parts[3];
            center = parts[4];
            right = parts[5];
            bottomLeft = parts[6];
            bottom = parts[7];
            bottomRight = parts[8];
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (topLeft == null
                    || top == null
                    || topRight == null
                    || left == null
                    || center == null
                    || right == null
                    || bottomLeft == null
                    || bottom == null
                    || bottomRight == null
                    || bounds.width() <= 0
                    || bounds.height() <= 0) {
                return;
            }
            paint.setAlpha(alpha);
            // Each inset is limited to half the panel size, so on a small panel the corners meet
            // and the edge and centre ranges become empty.
            int leftInset = Math.min(topLeft.getWidth(), bounds.width() / 2);
            int rightInset = Math.min(topRight.getWidth(), bounds.width() / 2);
            int topInset = Math.min(topLeft.getHeight(), bounds.height() / 2);
            int bottomInset = Math.min(bottomLeft.getHeight(), bounds.height() / 2);
            int innerLeft = bounds.left + leftInset;
            int innerRight = bounds.right - rightInset;
            int innerTop = bounds.top + topInset;
            int innerBottom = bounds.bottom - bottomInset;

            drawPart(canvas, topLeft, bounds.left, bounds.top, innerLeft, innerTop);
            tilePart(canvas, top, innerLeft, bounds.top, innerRight, innerTop);
            drawPart(canvas, topRight, innerRight, bounds.top, bounds.right, innerTop);
            tilePart(canvas, left, bounds.left, innerTop, innerLeft, innerBottom);
            tilePart(canvas, center, innerLeft, innerTop, innerRight, innerBottom);
            tilePart(canvas, right, innerRight, innerTop, bounds.right, innerBottom);
            drawPart(canvas, bottomLeft, bounds.left, innerBottom, innerLeft, bounds.bottom);
            tilePart(canvas, bottom, innerLeft, innerBottom, innerRight, bounds.bottom);
            drawPart(canvas, bottomRight, innerRight, innerBottom, bounds.right, bounds.bottom);
        }

        /**
         * Corners are stretched into their boxes, which matters only when the half-size limit has
         * shrunk them.
         */
        private void drawPart(Canvas canvas, Bitmap bitmap, int l, int t, int r, int b) {
            if (r <= l || b <= t) {
                return;
            }
            destination.set(l, t, r, b);
            canvas.drawBitmap(bitmap, null, destination, paint);
        }

        /**
         * Tiles at the bitmap's own pixel size without scaling; the last row and column are
         * cropped from the source's top-left instead of squeezed. For example, a 30 px tile over
         * 70 px draws 30, 30 and 10 px pieces.
         */
        private void tilePart(Canvas canvas, Bitmap bitmap, int l, int t, int r, int b) {
            if (r <= l || b <= t || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                return;
            }
            for (int y = t; y < b; y += bitmap.getHeight()) {
                for (int x = l; x < r; x += bitmap.getWidth()) {
                    int drawW = Math.min(bitmap.getWidth(), r - x);
                    int drawH = Math.min(bitmap.getHeight(), b - y);
                    source.set(0, 0, drawW, drawH);
                    destination.set(x, y, x + drawW, y + drawH);
                    canvas.drawBitmap(bitmap, source, destination, paint);
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Leaves the two other callbacks empty, so showLogin only has to supply afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
