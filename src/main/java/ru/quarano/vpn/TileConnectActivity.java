/*
 * Starts the tunnel in one pass without opening the main screen. Until the privacy notice flag is
 * set, it hands off to MainActivity instead. It does nothing while the tunnel is active or
 * starting. When the system requires VPN consent, it requests it and connects only if the user
 * accepts. connect() picks the saved profile and launches TunnelService as a foreground service,
 * and every path ends by finishing the activity.
 */
package ru.quarano.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

import org.json.JSONArray;

public final class TileConnectActivity extends Activity {
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Only the first creation runs the flow; a recreated instance does not prompt or start
        // again.
        if (saved != null) return;
        SharedPreferences p = getSharedPreferences("MainActivity", MODE_PRIVATE);
        if (!p.getBoolean("privacy_v1_shown", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        if (TunnelService.active || TunnelService.busy) {
            finish();
            return;
        }
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            // Request code 7 is the one onActivityResult matches before connecting.
            startActivityForResult(consent, 7);
        } else {
            connect();
        }
    }

    void connect() {
        try {
            JSONArray source = new JSONArray(Vault.load(this));
            JSONArray profiles = new JSONArray();
            // Profiles from all groups are flattened in vault order, so the saved "selection"
            // index counts across groups; groups of 2 and 3 profiles make index 3 the second
            // profile of the second group.
            for (int group = 0; group < source.length(); group++) {
                JSONArray groupProfiles = source.getJSONObject(group).getJSONArray("profiles");
                for (int index = 0; index < groupProfiles.length(); index++) {
                    profiles.put(groupProfiles.getJSONObject(index));
                }
            }
            if (profiles.length() == 0) {
                Toast.makeText(this, "Сначала добавьте профиль в Link.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return;
            }
            SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
            int selected = prefs.getInt("selection", 0);
            // A stale index, such as 5 with only 3 profiles, falls back to the first profile
            // instead of failing.
            if (selected < 0 || selected >= profiles.length()) selected = 0;
            Intent intent = new Intent(this, TunnelService.class)
                    .putExtra("profile", profiles.getJSONObject(selected).toString());
            startForegroundService(intent);
        } catch (Exception exception) {
            Toast.makeText(this, "Не удалось открыть профиль. Откройте Link и проверьте настройки.", Toast.LENGTH_LONG).show();
        } finally {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // A refused consent or any other request code finishes the activity without connecting.
        if (request == 7 && result == RESULT_OK) {
            connect();
        } else {
            finish();
        }
    }
}
