/*
 * Runs a phone-side controller whose interface is a bundled HTML page in a WebView, and links the
 * phone to TVs on the local network to send them JSON commands. The package name picks the role:
 * admin finds TVs through TvDirectory and joins with a password, while dealer scans a pairing QR
 * code. The page calls the "Tavern" interface (Actions), which moves each call to the UI thread
 * and feeds one background Runner; the Runner keeps a PhoneLink open, polls state, forwards at
 * most one queued command and reports back through emit into window.receive. Only the Runner held
 * in active is current, every callback checks active == this, and halt() retires the old one by
 * clearing that field.
 */
package cn.priveren.clock.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneActivity extends Activity {
    private WebView screen;
    /**
     * Parsed pairing QR from request 42; begin() uses its host, pin and invite instead of the
     * saved binding until a connection succeeds or the user rescans.
     */
    private Wire.Ticket ticket;
    /**
     * Volatile because the Runner thread keeps reading it to learn whether it is still the current
     * session.
     */
    private volatile Runner active;
    /**
     * Message from an unreadable scan; begin() shows it once and then clears it, without
     * connecting.
     */
    private String problem = "";
    private String role;
    private SharedPreferences saved;
    /**
     * Becomes true once, when the page first finishes loading; emit, browse and begin do nothing
     * before then.
     */
    private boolean ready;
    private String keyAlias;
    private boolean visible;
    private TvDirectory directory;
    /**
     * Maps pin to host address in the order discovery reported them, so the TV list keeps that
     * order.
     */
    private final Map<String, String> hosts = new LinkedHashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private boolean scanning;
    /**
     * Second-screen QR text from request 45; a later addScreen command uses it once.
     */
    private String displayTicket = "";
    /**
     * Pin of the TV that was current when addScreen started; the display ticket is used only while
     * that same TV is the session.
     */
    private String groupPin = "";
    private boolean sentDisplay;
    /**
     * Pin of the TV that was current when a payment code was requested; a code confirmed for one
     * TV is never sent to another.
     */
    private String merchantPin = "";
    /**
     * Scanned payment code waiting for preview while the activity is not visible; onResume shows
     * it.
     */
    private String merchant = "";
    /**
     * Payment code the user confirmed in the preview dialog; a paySet command takes it and empties
     * it.
     */
    private String confirmed = "";

    /**
     * Sends the page the discovered TVs as a JSON array. known is true if the TV was ever joined
     * or is the saved default, and current marks the online session's TV. It runs only for admin,
     * visible and ready.
     */
    private void listTVs() {
        if (!("admin".equals(role) && visible && ready)) return;
        var array = new JSONArray();
        try {
            for (String pin : hosts.keySet()) {
                array.put(new JSONObject()
                        .put("pin", pin)
                        .put("ip", hosts.get(pin))
                        .put("name", names.get(pin))
                        .put("known", saved.getBoolean("known." + pin, false) || pin.equals(saved.getString("pin", "")))
                        .put("current", active != null && active.online && pin.equals(active.pin)));
            }
            emit("televisions", array.toString());
        } catch (JSONException impossible) {
        }
    }

    private void browse() {
        // The directory == null guard keeps a single discovery running; refresh and onPause stop
        // it and set it to null first.
        if (!("admin".equals(role) && ready && visible && directory == null)) return;
        hosts.clear();
        names.clear();
        listTVs();
        directory = new TvDirectory(
                (NsdManager) getSystemService(NSD_SERVICE),
                new TvDirectory.Sink() {
                    public void found(String pin, String host, String name) {
                        hosts.put(pin, host);
                        names.put(pin, name);
                        Runner runner = active;
                        // If the session is still trying to reach this TV, it gets the newly found
                        // address, and Runner.run tries it on its next attempt.
                        if (runner != null && runner.pin.equals(pin) && !runner.online)
                            runner.detected = host;
                        listTVs();
                    }

                    public void lost(String pin) {
                        hosts.remove(pin);
                        names.remove(pin);
                        listTVs();
                    }
                });
    }

    /**
     * A TV already known joins with an empty password; an unknown TV, or replace == true, asks for
     * the password first.
     */
    private void choose(String pin, boolean replace) {
        if (!visible || !("admin".equals(role)) || !hosts.containsKey(pin)) return;
        if (!replace && (saved.getBoolean("known." + pin, false) || pin.equals(saved.getString("pin", "")))) {
            connect(pin, "");
            return;
        }
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // Save state is turned off so the typed password is not kept in the view's saved instance
        // state.
        input.setSaveEnabled(false);
        input.setHint("输入此电视上设置的密码");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle("连接 " + names.get(pin))
                .setMessage("核对电视菜单中的编号 " + pin.substring(0, 8).toUpperCase(Locale.US) + "。连接后自动记住这台电视，并替换原管理员手机。")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("连接", (ignored, button) -> {
                    String password = input.getText().toString();
                    // The field is emptied at once so the password stays only in the local
                    // variable passed on.
                    input.setText("");
                    // Passwords of 8 to 64 characters are accepted; for example, a 7-character
                    // entry gets a toast and no connection attempt.
                    if (password.length() < 8 || password.length() > 64) {
                        toast("请输入 8 至 64 位密码");
                        return;
                    }
                    connect(pin, password);
                })
                .show();
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The address comes from the live discovery map. A TV no longer listed gives a null host,
     * which fails Wire.privateIP and shows the offline toast.
     */
    private void connect(String pin, String password) {
        String host = hosts.get(pin);
        if (!Wire.privateIP(host)) {
            toast("电视已离线，请刷新");
            return;
        }
        // The old session is stopped first, so only one Runner ever talks to a TV.
        halt();
        // The scanned ticket and any pending payment code are cleared so they don't carry over to
        // the newly chosen TV.
        ticket = null;
        confirmed = "";
        merchant = "";
        emit("connecting", "正在连接 " + names.get(pin));
        active = new Runner(host, pin, "");
        // The password is set before start(). The Runner sends it on its first open only and
        // clears it after success or the first failure.
        active.password = password;
        active.start();
    }

    private void getMerchant(boolean gallery) {
        // Runs only while a session is online and no scan is in progress.
        if (!visible || scanning || active == null || !active.online) return;
        // Records which TV the payment code is for, and clears any code picked earlier.
        merchantPin = active.pin;
        merchant = "";
        confirmed = "";
        try {
            Intent intent = gallery
                    ? new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    : new Intent(this, ScanActivity.class)
                    .putExtra("merchant", true);
            // Request 44 opens the system image picker and request 43 opens the scanner;
            // onActivityResult tells the two results apart by these codes.
            startActivityForResult(intent, gallery ? 44 : 43);
        } catch (ActivityNotFoundException missing) {
            toast("无法打开相册，请用相机扫码");
        }
    }

    private void previewMerchant(String scanned) {
        // Shows nothing once the session has moved to a different TV than the one the code was
        // picked for.
        if (!visible || active == null || !active.pin.equals(merchantPin)) return;
        try {
            ImageView image = new ImageView(this);
            // ReceiptImage.preview renders the scanned text; any exception from it reaches the
            // catch below and shows the invalid-code toast.
            image.setImageBitmap(ReceiptImage.preview(scanned));
            image.setAdjustViewBounds(true);
            // The image is capped at 32% of the screen height, so a 2400-pixel-tall screen gives
            // at most 768 pixels.
            image.setMaxHeight((int) (getResources().getDisplayMetrics().heightPixels * .32f));
            new AlertDialog.Builder(this)
                    .setTitle("核对收款码")
                    .setMessage("确认这是本店的固定收款码，已核实收款人。展示后请再扫码检查。不要使用个人付款条码或一次性动态码。")
                    .setView(image)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认并展示", (ignored, button) -> {
                        // The session is checked again because the dialog can be confirmed after
                        // the user has switched TVs.
                        if (active == null || !active.pin.equals(merchantPin)) {
                            toast("电视已切换，请重新选择");
                            return;
                        }
                        confirmed = scanned;
                        // If the TV is offline, the code stays in confirmed, and Runner.post sends
                        // "merchant" again on each state while it remains set.
                        if (active.online) emit("merchant", "");
                        else toast("重新连接电视后将展示");
                    })
                    .show();
        } catch (Exception invalid) {
            toast("无法识别有效收款码，请用清晰的静态码重试");
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A package name ending in ".dealer" gives the dealer role; any other gives admin.
        role = getPackageName().endsWith(".dealer") ? "dealer" : "admin";
        boolean admin = "admin".equals(role);
        // Each role has its own keystore alias and preferences file, so the two roles never share
        // a device key or a binding.
        keyAlias = admin ? "tavern.admin.password2" : "tavern.controller.v3";
        saved = getSharedPreferences(admin ? "admin_password2" : "binding", MODE_PRIVATE);
        if (admin) {
            // An admin install empties the "binding" file that the dealer role uses.
            getSharedPreferences("binding", MODE_PRIVATE).edit().clear().apply();
        }

        screen = new WebView(this);
        screen.setBackgroundColor(0xff0b1815);
        var settings = screen.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        // The page runs only from the inline HTML loaded below and fetches nothing from the
        // network.
        settings.setBlockNetworkLoads(true);
        settings.setDomStorageEnabled(false);
        settings.setSaveFormData(false);
        settings.setGeolocationEnabled(false);
        screen.setWebChromeClient(new WebChromeClient());
        screen.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation, so the WebView never leaves the loaded
            // page.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            // Runs only the first time: browse() and begin() were no-ops until ready, so they are
            // called here once the page can receive messages.
            public void onPageFinished(WebView view, String url) {
                if (!ready) {
                    ready = true;
                    browse();
                    begin();
                }
            }
        });
        // The page reaches Actions as window.Tavern; onDestroy removes the interface again.
        screen.addJavascriptInterface(new Actions(), "Tavern");
        setContentView(screen);
        try {
            try (InputStream input = getAssets().open("controller.html")) {
                var output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the asset in 8 KB chunks until read returns -1.
                for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                // Placeholders in the HTML are filled with the menu text, the role and the role's
                // display name before loading.
                screen.loadDataWithBaseURL("https://controller.invalid/",
                        output.toString("UTF-8").replace("__MENU__", "荷官管理端配对")
                                .replace("__ROLE__", role)
                                .replace("__TITLE__", Wire.roleName(role)),
                        "text/html", "utf-8", null);
            }
        } catch (IOException assetMissing) {
            Toast.makeText(this, "界面资源丢失，请重新安装", Toast.LENGTH_LONG).show();
            // Without the page the activity cannot work, so it closes.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // visible must be set before browse and begin, since both return early while it is false.
        visible = true;
        browse();
        begin();
        // A code scanned while paused is previewed here; onActivityResult runs before onResume, so
        // the camera result is already stored.
        if (!merchant.isEmpty()) {
            String scanned = merchant;
            merchant = "";
            previewMerchant(scanned);
        }
    }

    @Override
    public void onPause() {
        visible = false;
        // Pausing always ends the session and discovery; the next onResume starts them again
        // through begin and browse.
        halt();
        if (directory != null) {
            directory.stop();
            directory = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        halt();
        screen.removeJavascriptInterface("Tavern");
        screen.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request 45 is a second-screen scan. The old display ticket is dropped first, so a
        // cancelled scan leaves none.
        if (request == 45) {
            displayTicket = "";
            sentDisplay = false;
            if (result == RESULT_OK && data != null && "dealer".equals(role)) {
                String scanned = data.getStringExtra("scan");
                try {
                    // A display ticket is rejected if its pin matches the TV already controlled.
                    if (new Wire.Ticket(scanned, "display").pin.equals(groupPin))
                        toast("请扫描另一台电视的副屏码");
                    else displayTicket = scanned;
                } catch (Exception wrong) {
                    toast("请使用副屏二维码");
                }
            }
            return;
        }
        if (request == 43 || request == 44) {
            if (result != RESULT_OK || data == null) return;
            if (request == 43) {
                merchant = data.getStringExtra("scan");
            } else {
                Uri selected = data.getData();
                // The image is decoded on a separate thread and the result is returned to the UI
                // thread. If the activity is hidden by then, the code is stored for onResume.
                new Thread(() -> {
                    try {
                        String scanned = ReceiptImage.read(getContentResolver(), selected);
                        runOnUiThread(() -> {
                            if (visible) previewMerchant(scanned);
                            else merchant = scanned;
                        });
                    } catch (Exception failure) {
                        runOnUiThread(() -> toast("请选一张只含一个清晰收款码的图片"));
                    }
                }, "read-static-qr").start();
            }
            return;
        }
        // From here on only request 42, the dealer pairing scan, is handled.
        if (request != 42) return;
        // Clearing scanning lets the begin() in onResume connect with the new ticket. A cancelled
        // scan leaves ticket null, so begin falls back to the saved binding.
        scanning = false;
        ticket = null;
        problem = "";
        if (result == RESULT_OK && data != null) {
            try {
                ticket = new Wire.Ticket(data.getStringExtra("scan"), role);
            } catch (IllegalArgumentException invalid) {
                // The parse error message is kept in problem and shown by begin instead of
                // connecting.
                problem = invalid.getMessage();
            }
        }
    }

    /**
     * Sends one message to the page as window.receive(type, body), and drops it while hidden,
     * before load or after destroy.
     */
    private void emit(String type, String body) {
        if (!visible || !ready || isDestroyed()) return;
        // quote() yields a JSON string literal with its quotes. U+2028 and U+2029 are escaped as
        // well because they count as line terminators in JavaScript source. type is inserted
        // without escaping, so it must be a plain word like the ones used here.
        String quoted = JSONObject.quote(body)
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        screen.evaluateJavascript("window.receive('" + type + "'," + quoted + ")", null);
    }

    /**
     * active is cleared before anything else, so the old Runner's active == this checks fail. The
     * interrupt then wakes it from poll or sleep, and disconnect closes its link.
     */
    private void halt() {
        Runner old = active;
        active = null;
        if (old != null) {
            old.interrupt();
            old.disconnect();
        }
    }

    private void begin() {
        // Nothing starts while hidden, before page load, during a scan, or while a session already
        // exists.
        if (!visible || !ready || scanning || active != null) return;
        if (!problem.isEmpty()) {
            emit("error", problem);
            problem = "";
            return;
        }
        // A fresh ticket wins over the saved binding. Once a connection succeeds, Runner saves pin
        // and ip, so later resumes reconnect to that TV.
        String host = ticket != null ? ticket.host : saved.getString("ip", "");
        String pin = ticket != null ? ticket.pin : saved.getString("pin", "");
        // The pin must be exactly 64 lowercase hex characters and the host must pass
        // Wire.privateIP; otherwise the page is asked to show the join screen.
        if (!Wire.privateIP(host) || !pin.matches("[a-f0-9]{64}")) {
            emit("join", "");
            return;
        }
        emit("connecting", ticket != null ? "正在验证电视身份" : "正在连接上次绑定的电视");
        active = new Runner(host, pin, ticket != null ? ticket.invite : "");
        active.start();
    }

    /**
     * Synchronized with key() so a delete cannot interleave with a lookup or generation of the
     * same alias.
     */
    private synchronized void deleteKey() throws Exception {
        var store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        store.deleteEntry(keyAlias);
    }

    /**
     * Returns this role's P-256 signing key pair from AndroidKeyStore and creates it on first use.
     * After deleteKey, the next call produces a new pair and so a new device identity.
     */
    private synchronized KeyPair key() throws Exception {
        var store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(keyAlias)) {
            var generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            return generator.generateKeyPair();
        }
        // An existing pair is rebuilt from the stored certificate's public key and the private key
        // entry.
        return new KeyPair(store.getCertificate(keyAlias).getPublicKey(),
                (PrivateKey) store.getKey(keyAlias, null));
    }

    /**
     * JavascriptInterface methods run on a WebView thread, so each one moves its work to the UI
     * thread, where all activity fields are read and written.
     */
    private final class Actions {
        @JavascriptInterface
        public void refresh() {
            runOnUiThread(() -> {
                // Stopping and nulling the directory lets browse() pass its directory == null
                // guard, clear the lists and scan again.
                if (directory != null) directory.stop();
                directory = null;
                browse();
            });
        }

        @JavascriptInterface
        public void chooseTv(String pin, boolean replace) {
            runOnUiThread(() -> choose(pin, replace));
        }

        @JavascriptInterface
        public void payment(boolean gallery) {
            runOnUiThread(() -> getMerchant(gallery));
        }

        @JavascriptInterface
        public void addScreen() {
            runOnUiThread(() -> {
                // Adding a screen needs the dealer role, no scan in progress and an online
                // session.
                if (!visible || scanning || !"dealer".equals(role) || active == null || !active.online) return;
                groupPin = active.pin;
                displayTicket = "";
                sentDisplay = false;
                startActivityForResult(new Intent(PhoneActivity.this,
                        ScanActivity.class).putExtra("mirror", true), 45);
            });
        }

        @JavascriptInterface
        public void scan() {
            runOnUiThread(() -> {
                if (!("dealer".equals(role)) || !visible || scanning) return;
                scanning = true;
                // The session is stopped before scanning. scanning keeps begin() from reconnecting
                // until the result comes back.
                halt();
                ticket = null;
                displayTicket = "";
                startActivityForResult(new Intent(PhoneActivity.this,
                        ScanActivity.class), 42);
            });
        }

        @JavascriptInterface
        public void reconnect() {
            runOnUiThread(() -> {
                halt();
                // Dropping the ticket makes begin() reconnect from the saved binding.
                ticket = null;
                begin();
            });
        }

        @JavascriptInterface
        public void forget() {
            runOnUiThread(() -> {
                if (!visible) return;
                new AlertDialog.Builder(PhoneActivity.this)
                        .setTitle("清除本机绑定？")
                        .setMessage("将清除这部手机与所有电视的绑定。管理员需要重新输入密码，荷官需要重新扫码。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("清除", (dialog, ignored) -> {
                            halt();
                            ticket = null;
                            // Removes the saved binding and known flags, then deletes the device
                            // key. If the delete fails, the user is told to revoke the device from
                            // the TV menu.
                            saved.edit().clear().apply();
                            try {
                                deleteKey();
                                listTVs();
                                emit("join", "已清除本机绑定");
                            } catch (Exception incomplete) {
                                emit("error", "密钥删除失败，请在电视菜单撤销此设备");
                            }
                        })
                        .show();
            });
        }

        @JavascriptInterface
        public void command(String raw) {
            runOnUiThread(() -> {
                String text = raw;
                Runner session = active;
                try {
                    JSONObject request = new JSONObject(text);
                    // addScreen takes the pending display ticket only if the session is still the
                    // TV it was scanned for; the ticket is used once.
                    if ("addScreen".equals(request.optString("op"))) {
                        if (session == null || !session.pin.equals(groupPin) ||
                                displayTicket.isEmpty() || !"dealer".equals(role)) {
                            emit("failed", "请重新扫描副屏码");
                            return;
                        }
                        text = request.put("ticket", displayTicket).toString();
                        displayTicket = "";
                    }
                    if ("paySet".equals(request.optString("op"))) {
                        // paySet takes the confirmed code only for the same TV. Throwing
                        // JSONException reuses the catch below, so the page gets a failure
                        // message.
                        if (session == null || !session.pin.equals(merchantPin)
                                || confirmed.isEmpty()) throw new JSONException("missing");
                        text = request.put("code", confirmed).toString();
                        confirmed = "";
                    }
                } catch (Exception invalid) {
                    emit("failed", "请重新选择收款码");
                    return;
                }
                // Commands longer than 44,000 characters are refused. The queue holds one entry,
                // so offer fails while an earlier command is still waiting to be sent.
                if (session == null || !session.online || text.length() > 44_000 || !session.actions.offer(text)) {
                    emit("failed", "连接暂不可用，请稍后重试");
                }
            });
        }
    }

    /**
     * A single connection session to one TV, identified by pin, that keeps reconnecting until it
     * is no longer active or a fatal case ends it.
     */
    private final class Runner extends Thread {
        /**
         * Address of the last attempt that succeeded; a detected address is tried first and
         * replaces it on success.
         */
        String host;
        final String pin;
        /**
         * One-time pairing code from a ticket; it is cleared after the first successful connection
         * and decides whether a 401 drops the saved binding.
         */
        String invite;
        String password = "";
        volatile boolean online;
        /**
         * An address found by discovery for the next attempt; it is used once and then cleared.
         */
        volatile String detected = "";
        FindTv discovery;
        volatile PhoneLink link;
        /**
         * Capacity one: the UI thread adds at most one command, and the run loop takes it with
         * each state poll.
         */
        final BlockingQueue<String> actions = new ArrayBlockingQueue<>(1);

        Runner(String host, String pin, String invite) {
            super("tavern-remote");
            this.host = host;
            this.pin = pin;
            this.invite = invite;
        }

        /**
         * Messages from a Runner that is no longer current are dropped. After each state, the
         * display-ticket prompt is sent once, and the payment prompt on every state while a
         * confirmed code is pending.
         */
        void post(String type, String body) {
            runOnUiThread(() -> {
                if (active != this) return;
                emit(type, body);
                if ("state".equals(type) && !displayTicket.isEmpty() && !sentDisplay
                        && pin.equals(groupPin)) {
                    sentDisplay = true;
                    emit("displayTicket", "");
                }
                if ("state".equals(type) && !confirmed.isEmpty() && pin.equals(merchantPin)) {
                    emit("merchant", "");
                }
            });
        }

        void disconnect() {
            PhoneLink current = link;
            // The close runs on its own thread, so halt on the UI thread starts it without waiting
            // for it.
            if (current != null) new Thread(current::close, "disconnect-tv").start();
        }

        void stopSearch() {
            FindTv search = discovery;
            if (search != null) search.stop();
            discovery = null;
        }

        /**
         * Ends the session on the UI thread. forgetPassword removes the TV's known flag and, if it
         * is the saved default, the saved ip and pin as well.
         */
        void fail(String message, boolean forgetPassword) {
            runOnUiThread(() -> {
                if (active != this) return;
                if (forgetPassword) {
                    SharedPreferences.Editor editor = saved.edit()
                            .remove("known." + pin);
                    if (pin.equals(saved.getString("pin", ""))) editor.remove("ip").remove("pin");
                    editor.apply();
                }
                displayTicket = "";
                // Clearing active lets a later begin or connect start a new session.
                active = null;
                ticket = null;
                listTVs();
                emit("error", message);
            });
        }

        @Override
        public void run() {
            // Removes everything but letters, digits, spaces, dots, underscores and hyphens, and
            // cuts the result to 36 characters; for example, "Pixel 7 (Pro)" becomes "Pixel 7
            // Pro".
            String model = Build.MODEL.replaceAll("[^\\p{L}\\p{N} ._\\-]", "").trim();
            if (model.isEmpty()) model = "Android";
            String shownName = model.length() > 36 ? model.substring(0, 36) : model;
            KeyPair identity;
            try {
                identity = key();
            } catch (Exception keyFailure) {
                fail("本机密钥不可用，请清除绑定后重试", false);
                return;
            }
            int failures = 0;
            try {
                // Each pass of this loop is one connection attempt.
                while (active == this) {
                    if (isInterrupted()) break;
                    String connectHost = detected.isEmpty() ? host : detected;
                    detected = "";
                    try (PhoneLink connection = new PhoneLink(pin, role)) {
                        // link is published before the active check, so a halt in between either
                        // sees it and closes it, or this check returns and try-with-resources
                        // closes it.
                        link = connection;
                        if (active != this) {
                            return;
                        }
                        // Replies reported during the handshake are passed to the page as "number"
                        // messages.
                        connection.open(connectHost, Wire.PORT, identity, invite,
                                shownName, reply -> post("number", reply), password);
                        // The password is used for a single handshake; reconnects after that rely
                        // on the device key.
                        password = "";
                        if (active != this) {
                            return;
                        }
                        stopSearch();
                        failures = 0;
                        host = connectHost;
                        invite = "";
                        online = true;
                        // The binding is saved on the UI thread, so the next begin() reconnects
                        // here and listTVs shows the TV as known and current.
                        runOnUiThread(() -> {
                            if (active != this) return;
                            ticket = null;
                            saved.edit().putString("pin", pin).putString("ip", connectHost)
                                    .putBoolean("known." + pin, true).apply();
                            listTVs();
                        });
                        JSONObject result = null;
                        // Each pass sends the pending command, or none, and posts the answer:
                        // "state" for a plain poll, "reply" after a command. It then waits up to 6
                        // × 175 = 1050 ms for the next command.
                        while (active == this) {
                            JSONObject state = connection.message(result);
                            online = true;
                            post(result == null ? "state" : "reply", state.toString());
                            String raw = actions.poll(6 * 175, TimeUnit.MILLISECONDS);
                            result = raw == null ? null : new JSONObject(raw);
                        }
                    } catch (InterruptedException stopped) {
                        break;
                    } catch (PhoneLink.Refused refused) {
                        // A refusal is final. A 401 without an invite also removes the saved
                        // binding, so the next attempt asks for the password again.
                        fail(refused.getMessage(), refused.code == 401 && invite.isEmpty());
                        break;
                    } catch (Exception disconnected) {
                        if (active != this) break;
                        online = false;
                        // The pending command is dropped, because the link it was meant for is
                        // gone.
                        actions.clear();
                        failures++;
                        // A failed password join is not retried; the user must enter the password
                        // again.
                        if (!password.isEmpty()) {
                            password = "";
                            fail("连接失败，请核对电视编号和网络后重试", false);
                            break;
                        }
                        // Invite pairing gives up after three failed attempts in a row.
                        if (!invite.isEmpty() && failures >= 3) {
                            fail("未连上电视。请确认在同一局域网，重新扫描电视配对码。", false);
                            break;
                        }
                        post("offline", "连接中断，正在自动重连");
                        // Admin takes the current address from TvDirectory. Dealer starts FindTv
                        // when none is running, and restarts it on every sixth failure.
                        if ("admin".equals(role)) {
                            runOnUiThread(() -> {
                                if (active != this) return;
                                String latest = hosts.get(pin);
                                if (latest != null && !latest.equals(connectHost)) detected = latest;
                            });
                        } else if (invite.isEmpty() && (discovery == null || failures % 6 == 0)) {
                            stopSearch();
                            discovery = new FindTv(
                                    (NsdManager) getSystemService(NSD_SERVICE), pin, found -> detected = found);
                        }
                        try {
                            // The back-off grows by 850 ms per failure and is capped at 5 s: 1
                            // failure waits 850 ms, 5 wait 4250 ms, and 6 or more wait 5000 ms.
                            Thread.sleep(Math.min(5_000L, 850L * failures));
                        } catch (InterruptedException stopped) {
                            break;
                        }
                    } finally {
                        link = null;
                    }
                }
            } finally {
                // However the loop ends, the session is marked offline and any running FindTv is
                // stopped.
                online = false;
                stopSearch();
            }
        }

    }
}
