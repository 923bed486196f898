package ru.quarano.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class RoutingSettings {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("routing", Context.MODE_PRIVATE);
    }

    static boolean selective(Context c) {
        return prefs(c).getBoolean("selective", false);
    }

    static Set<String> selected(Context c) {
        return new HashSet<>(prefs(c).getStringSet("packages", Collections.emptySet()));
    }

    /**
     * Applies the routing scope to the VPN builder. Outside selective mode
     * only this app is excluded; in selective mode the saved packages are
     * checked against the installed ones before being allowed.
     */
    static void apply(Context c, VpnService.Builder builder) throws Exception {
        // Outside selective mode everything goes through the tunnel except this app.
        if (!selective(c)) {
            builder.addDisallowedApplication(c.getPackageName());
            return;
        }
        Set<String> saved = selected(c);
        Set<String> installed = new HashSet<>();
        // Saved packages that are no longer installed are dropped. getApplicationInfo throws
        // NameNotFoundException for them, so they never reach the builder.
        for (String p : saved) {
            try {
                c.getPackageManager().getApplicationInfo(p, 0);
                installed.add(p);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        for (String p : AppRouting.selectedInstalled(saved, installed, c.getPackageName())) {
            builder.addAllowedApplication(p);
        }
    }
}
