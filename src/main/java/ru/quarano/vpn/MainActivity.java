/*
 * Builds the whole screen in code inside one scroll view and shows the main part only once the
 * "privacy_v1_shown" preference is set. Vault holds an array of groups, each with a "profiles"
 * array; profiles flattens them, and the chosen flat index is kept as "selection" and sent by
 * connect as the "profile" extra to TunnelService. Tunnel and update state live in static fields
 * of TunnelService and UpdateManager. A 500 ms tick, posted in onResume and removed in onPause,
 * polls those fields and redraws. Update check results reach the views through runOnUiThread.
 */
package ru.quarano.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: the privacy notice on first start, then import, the saved servers, the connect
 * control, per-app routing, diagnostics and updates. Settings live in getPreferences, the
 * "MainActivity" file that TileConnectActivity reads too.
 */
public final class MainActivity extends Activity {
    /**
     * Text colour of the selected variant's button.
     */
    static final int LIME = Color.rgb(183, 247, 116);
    final Handler ui = new Handler(Looper.getMainLooper());
    SharedPreferences prefs;
    LinearLayout root, groups, updates;
    TextView state, diagnostics, updateStatus;
    EditText paste;
    OrbitView orbit;
    Button download, install;
    /** Set from a tap on download, or while one runs, until a check shows its own result. */
    boolean followDownload;
    /**
     * Keeps the state, the control and the update part current while the screen shows, and runs
     * the automatic update check, which UpdateManager holds to once in 6 hours.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            // Before the notice is accepted, showMain has not run and state, orbit and updates are
            // null, so the tick only posts itself again.
            if (state != null) { state.setText(TunnelService.state); orbit.invalidate(); drawUpdates(); check(false); }
            // Reposts itself every 500 ms until onPause removes it.
            ui.postDelayed(this, 500);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getPreferences(MODE_PRIVATE);
        ConnectionDiagnostics.inspectPreviousProcess(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 48, 32, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(12, 16, 25));
        scroll.addView(root);
        setContentView(scroll);
        // Accepting the notice sets this flag, so the notice shows only until it is accepted.
        if (prefs.getBoolean("privacy_v1_shown", false)) showMain(); else showPrivacy();
    }

    /** Until the notice is accepted nothing connects and nothing goes online. */
    void showPrivacy() {
        root.addView(label("Link", 28));
        root.addView(label("Конфиденциальность", 20));
        root.addView(label("Профили и ключи серверов хранятся только на этом устройстве и не попадают в резервные копии. "
                + "Link не собирает историю посещений. Для диагностики сохраняются только причина и время последнего отключения. "
                + "Раз в 6 часов и по вашему запросу Link проверяет подписанный каталог обновлений.", 15));
        Button accept = button("Принять и продолжить", root);
        accept.setOnClickListener(v -> {
            // apply saves in the background, but the new value is readable at once.
            prefs.edit().putBoolean("privacy_v1_shown", true).apply();
            // Clears the notice so that showMain builds on an empty root.
            root.removeAllViews();
            showMain();
        });
    }

    void showMain() {
        root.addView(label("Link", 28));
        orbit = new OrbitView(this);
        root.addView(orbit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 420));
        orbit.setOnClickListener(v -> toggle());
        state = label(TunnelService.state, 16);
        root.addView(state);
        paste = new EditText(this);
        paste.setTextColor(Color.WHITE);
        paste.setHintTextColor(Color.LTGRAY);
        paste.setHint("Вставьте ссылки, подписку, JSON или .conf");
        root.addView(paste);
        button("Добавить профили", root).setOnClickListener(v -> importProfiles());
        groups = new LinearLayout(this);
        groups.setOrientation(LinearLayout.VERTICAL);
        root.addView(groups);
        drawProfiles();
        button("Приложения для VPN", root).setOnClickListener(v -> startActivity(new Intent(this, AppSelectionActivity.class)));
        diagnostics = label("", 14);
        diagnostics.setVisibility(View.GONE);
        button("Диагностика", root).setOnClickListener(v -> {
            diagnostics.setText(ConnectionDiagnostics.describe(this));
            diagnostics.setVisibility(diagnostics.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        root.addView(diagnostics);
        // updates is assigned just below; the listener only runs on a later click, when it is
        // already set.
        button("Обновления", root).setOnClickListener(v -> updates.setVisibility(updates.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        updates = new LinearLayout(this);
        updates.setOrientation(LinearLayout.VERTICAL);
        updates.setVisibility(View.GONE);
        root.addView(updates);
        updates.addView(label("Версия " + BuildConfig.VERSION_NAME, 15));
        updateStatus = label("", 14);
        updates.addView(updateStatus);
        button("Проверить обновления", updates).setOnClickListener(v -> check(true));
        download = button("Скачать обновление", updates);
        // The button is visible only while UpdateManager.available is non-null and no download
        // runs, so available is set when this is read.
        download.setOnClickListener(v -> { followDownload = true; startForegroundService(new Intent(this, UpdateDownloadService.class)
                .putExtra("release", UpdateManager.available.envelope)); });
        install = button("Установить обновление", updates);
        install.setOnClickListener(v -> install());
        // Opens the update part when the starting intent carries "show_updates".
        showUpdatesIfAsked(getIntent());
        // restore runs before the first check and drawUpdates, so both see what it loaded.
        UpdateManager.restore(this);
        check(false);
        drawUpdates();
    }

    TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(0, 12, 0, 16);
        return view;
    }

    Button button(String text, LinearLayout parent) {
        Button button = new Button(this);
        button.setText(text);
        parent.addView(button);
        return button;
    }

    /** Profiles from all saved groups in order, as TileConnectActivity counts "selection". */
    List<JSONObject> profiles() throws Exception {
        // Vault.load gives "[]" when no file exists, which yields an empty list. A group without
        // "profiles" makes getJSONArray throw to the caller.
        JSONArray source = new JSONArray(Vault.load(this));
        List<JSONObject> flat = new ArrayList<>();
        for (int group = 0; group < source.length(); group++) {
            JSONArray items = source.getJSONObject(group).getJSONArray("profiles");
            // Example: the groups [[A], [B, C]] give A index 0, B index 1 and C index 2.
            for (int index = 0; index < items.length(); index++) flat.add(items.getJSONObject(index));
        }
        return flat;
    }

    void importProfiles() {
        try {
            JSONArray parsed = Profiles.parse(paste.getText().toString());
            JSONArray vault = new JSONArray(Vault.load(this));
            // Each import adds one new group at the end; nothing is merged into an existing group.
            vault.put(Profiles.obj("profiles", parsed));
            Vault.save(this, vault);
            // The field is cleared only after the save succeeds, so a failed import keeps the
            // pasted text.
            paste.setText("");
            drawProfiles();
            Toast.makeText(this, "Добавлено профилей: " + parsed.length(), Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            // An exception without a message still gets readable text.
            Toast.makeText(this, error.getMessage() == null ? "Не удалось прочитать профиль." : error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Variants of one server stand together under its title; each keeps its flat index. */
    void drawProfiles() {
        // Rebuilt from scratch after each import and each tap on a variant.
        groups.removeAllViews();
        List<JSONObject> flat;
        // A vault that cannot be read is shown as having no profiles.
        try { flat = profiles(); } catch (Exception error) { flat = new ArrayList<>(); }
        if (flat.isEmpty()) groups.addView(label("Профилей пока нет.", 15));
        // LinkedHashMap keeps servers in the order they first appear. Profiles with the same
        // connectionKey share a title even across groups: A(s1), B(s2), C(s1) give s1 → [0, 2] and
        // s2 → [1].
        Map<String, List<Integer>> byServer = new LinkedHashMap<>();
        for (int i = 0; i < flat.size(); i++) {
            String key;
            // A profile without a key gets "#" and its index, so it stands alone.
            try { key = Profiles.connectionKey(flat.get(i)); } catch (Exception error) { key = "#" + i; }
            byServer.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
        }
        // If the saved index is out of range, no button is marked; connect then falls back to
        // index 0.
        int selected = prefs.getInt("selection", 0);
        for (List<Integer> server : byServer.values()) {
            groups.addView(label(Profiles.connectionTitle(flat.get(server.get(0))), 18));
            for (int index : server) {
                String title;
                try { title = Profiles.variantTitle(flat.get(index)); } catch (Exception error) { title = "Профиль с ошибкой"; }
                Button variant = button((index == selected ? "● " : "○ ") + title, groups);
                if (index == selected) variant.setTextColor(LIME);
                // The tap stores this flat index and redraws the list to move the mark.
                variant.setOnClickListener(v -> { prefs.edit().putInt("selection", index).apply(); drawProfiles(); });
            }
        }
    }

    /** Connects the selected profile, or stops the tunnel while it is up or starting. */
    void toggle() {
        // Including busy lets a tap during startup stop the tunnel.
        if (TunnelService.active || TunnelService.busy) {
            startService(new Intent(this, TunnelService.class).setAction("stop"));
            return;
        }
        // prepare returns null once consent has been given; otherwise its activity reports back to
        // onActivityResult under request code 7.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, 7); else connect();
    }

    void connect() {
        try {
            List<JSONObject> flat = profiles();
            if (flat.isEmpty()) { Toast.makeText(this, "Сначала добавьте профиль.", Toast.LENGTH_LONG).show(); return; }
            int selected = prefs.getInt("selection", 0);
            // Example: "selection" 7 with two profiles connects index 0.
            if (selected < 0 || selected >= flat.size()) selected = 0;
            startForegroundService(new Intent(this, TunnelService.class).putExtra("profile", flat.get(selected).toString()));
        } catch (Exception error) {
            Toast.makeText(this, "Не удалось открыть профиль.", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // A refused consent does nothing.
        if (request == 7 && result == RESULT_OK) connect();
    }

    void check(boolean manual) {
        UpdateManager.check(this, manual, (metadata, error) -> runOnUiThread(() -> {
            // Null when the callback arrives before showMain has built the update part.
            if (updateStatus == null) return;
            // Clearing the flag keeps this result in the status; otherwise drawUpdates would
            // overwrite it with UpdateManager.status.
            followDownload = false;
            // An error takes precedence; otherwise metadata means a newer version, and null means
            // none.
            updateStatus.setText(error != null ? error : metadata != null
                    ? "Доступна версия " + metadata.version : "Установлена последняя версия.");
            drawUpdates();
        }));
    }

    void drawUpdates() {
        // Null until showMain has run.
        if (updates == null) return;
        // When a download ends, its result stays in the status.
        followDownload |= UpdateManager.downloading;
        if (followDownload)
            updateStatus.setText(UpdateManager.status + (UpdateManager.downloading ? " " + UpdateManager.progress + "%" : ""));
        download.setVisibility(UpdateManager.available != null && !UpdateManager.downloading ? View.VISIBLE : View.GONE);
        UpdateMetadata ready;
        // Any failure to read the downloaded update hides the install button.
        try { ready = UpdateManager.ready(this); } catch (Exception error) { ready = null; }
        install.setVisibility(ready != null ? View.VISIBLE : View.GONE);
    }

    void install() {
        // The authority has to match the FileProvider declared for the update files.
        Uri apk = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".updates", UpdateManager.apk(this));
        // The installer reads the APK through the content URI only with this read grant.
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    void showUpdatesIfAsked(Intent intent) {
        // Before the notice is accepted, updates is null and the extra is ignored.
        if (updates != null && intent != null && intent.getBooleanExtra("show_updates", false)) updates.setVisibility(View.VISIBLE);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the first one.
        setIntent(intent);
        showUpdatesIfAsked(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // The first tick is posted rather than called, so it runs on the next loop pass, then
        // every 500 ms.
        ui.post(tick);
    }

    @Override protected void onPause() {
        // Removing the tick stops polling while the screen is hidden.
        ui.removeCallbacks(tick);
        super.onPause();
    }
}
