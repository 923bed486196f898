/*
 * Lets the user choose between sending every app through the VPN and sending only checked apps,
 * and picks those apps. Launcher apps and previously saved packages load once on a single
 * background thread. The results are copied into apps and names on the UI thread, and ready then
 * unlocks draw() and save(). draw() rebuilds the filtered checkbox list from chosen whenever the
 * switch or search changes. save() writes the mode and chosen packages to the RoutingSettings
 * preferences.
 */
package ru.quarano.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppSelectionActivity extends Activity {
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Holds the checked packages, seeded from preferences or the saved bundle and changed only on
     * the UI thread by checkbox listeners.
     */
    final Set<String> chosen = new HashSet<>();
    final List<ApplicationInfo> apps = new ArrayList<>();
    final Map<String, String> names = new HashMap<>();
    Switch mode;
    EditText search;
    LinearLayout list;
    TextView summary;
    /**
     * Stays false until the background load is delivered, and until then draw() and save() do
     * nothing.
     */
    boolean ready;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A recreated activity restores the in-progress choice instead of the stored one, so
        // unsaved edits are not lost.
        chosen.addAll(state == null
                ? RoutingSettings.selected(this) : state.getStringArrayList("chosen"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 48, 32, 24);
        root.setBackgroundColor(Color.rgb(12, 16, 25));
        setContentView(root);
        root.addView(label("Приложения для VPN", 24));
        root.addView(label("В выборочном режиме только отмеченные приложения используют Link. Остальные работают напрямую. Сам Link всегда вне туннеля.", 15));
        mode = new Switch(this);
        mode.setText("Только выбранные приложения");
        mode.setTextColor(Color.WHITE);
        mode.setChecked(state == null
                ? RoutingSettings.selective(this) : state.getBoolean("mode"));
        root.addView(mode);
        summary = label("Загружаем приложения…", 14);
        root.addView(summary);
        search = new EditText(this);
        search.setTextColor(Color.WHITE);
        search.setHintTextColor(Color.LTGRAY);
        search.setHint("Поиск по имени или пакету");
        root.addView(search);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button save = new Button(this);
        save.setText("Сохранить");
        root.addView(save);
        save.setOnClickListener(v -> save());
        Button back = new Button(this);
        back.setText("Назад");
        root.addView(back);
        back.setOnClickListener(v -> finish());
        mode.setOnCheckedChangeListener((b, checked) -> draw());
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { draw(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // A copy is taken so the worker thread never reads chosen while checkbox listeners are
        // changing it.
        Set<String> saved = new HashSet<>(chosen);
        io.execute(() -> {
            PackageManager pm = getPackageManager();
            Map<String, ApplicationInfo> found = new HashMap<>();
            for (ResolveInfo item : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                if (!item.activityInfo.packageName.equals(getPackageName()))
                    found.put(item.activityInfo.packageName, item.activityInfo.applicationInfo);
            }
            // Saved packages without a launcher icon are still listed so they can be unchecked.
            // Uninstalled ones throw NameNotFoundException and are skipped.
            for (String packageName : saved) {
                try {
                    found.put(packageName, pm.getApplicationInfo(packageName, 0));
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            List<ApplicationInfo> loaded = new ArrayList<>(found.values());
            Map<String, String> labels = new HashMap<>();
            for (ApplicationInfo info : loaded)
                labels.put(info.packageName, pm.getApplicationLabel(info).toString());
            // Labels are fetched once before sorting, so the comparator looks them up instead of
            // asking the package manager on each comparison.
            loaded.sort(Comparator.comparing(
                    info -> labels.get(info.packageName), String.CASE_INSENSITIVE_ORDER));
            runOnUiThread(() -> {
                // The load can finish after the activity is gone, and in that case its views are
                // left untouched.
                if (isDestroyed()) return;
                apps.addAll(loaded);
                names.putAll(labels);
                ready = true;
                draw();
            });
        });
    }

    TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(0, 12, 0, 16);
        return view;
    }

    void draw() {
        if (list == null || !ready) return;
        // Views are rebuilt from scratch on every call, so each checkbox state comes from chosen.
        list.removeAllViews();
        // Search is usable only in selective mode, which is the only mode where the list is shown.
        search.setEnabled(mode.isChecked());
        summary.setText(mode.isChecked()
                ? "Выбрано: " + chosen.size() + ". Список показывает приложения с иконкой запуска."
                : "Все приложения используют VPN, кроме Link.");
        if (!mode.isChecked()) return;
        String query = search.getText().toString().toLowerCase(Locale.ROOT);
        for (ApplicationInfo info : apps) {
            String packageName = info.packageName;
            String name = names.get(packageName);
            // Matches a lowercase substring against the label plus the package name, so an empty
            // query matches every app.
            if (!(name + " " + packageName).toLowerCase(Locale.ROOT).contains(query)) continue;
            CheckBox box = new CheckBox(this);
            box.setText(name + "\n" + packageName);
            box.setTextColor(Color.WHITE);
            box.setTextSize(15);
            box.setMinHeight(64);
            box.setChecked(chosen.contains(packageName));
            list.addView(box);
            // The listener is attached after setChecked, so setting the initial state does not
            // fire it.
            box.setOnCheckedChangeListener((b, checked) -> {
                if (checked) chosen.add(packageName);
                else chosen.remove(packageName);
                summary.setText("Выбрано: " + chosen.size()
                        + ". Изменения применятся при следующем подключении.");
            });
        }
    }

    void save() {
        if (!ready) return;
        // Changes are refused while the tunnel is running or starting.
        if (TunnelService.active || TunnelService.busy) {
            Toast.makeText(this, "Сначала отключите VPN, затем сохраните выбор.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Set<String> installed = new HashSet<>();
        for (ApplicationInfo info : apps) installed.add(info.packageName);
        if (mode.isChecked()) {
            try {
                // This call only validates, and its result is discarded. Saving is blocked when no
                // listed package other than this app's own is chosen, but the unfiltered chosen
                // set is what gets stored.
                AppRouting.selectedInstalled(chosen, installed, getPackageName());
            } catch (IllegalArgumentException exception) {
                Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        }
        // In all-apps mode no validation runs, and the existing selection is still stored for
        // later.
        RoutingSettings.prefs(this).edit()
                .putBoolean("selective", mode.isChecked())
                .putStringSet("packages", new HashSet<>(chosen)).apply();
        finish();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Uses the same keys that onCreate reads back.
        state.putStringArrayList("chosen", new ArrayList<>(chosen));
        state.putBoolean("mode", mode.isChecked());
    }
    /**
     * shutdown lets a running load finish, and its UI callback is then dropped by the isDestroyed
     * check.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
