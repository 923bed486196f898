package ru.quarano.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.getSharedPreferences("MainActivity", 0).edit().putBoolean("privacy_v1_shown", true).commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.paste.setText("vless://11111111-2222-3333-4444-555555555555@example.com:443?security=tls&type=ws#One");
        a.importProfiles();
        System.out.println(Vault.load(a));
        Intent i = new Intent(a, TunnelService.class).putExtra("profile", new org.json.JSONArray(Vault.load(a)).getJSONObject(0).getJSONArray("profiles").getJSONObject(0).toString());
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        TunnelService s = Robolectric.buildService(TunnelService.class, i).create().get();
        s.onStartCommand(i, 0, 1);
        for (int k = 0; k < 50 && TunnelService.busy; k++) Thread.sleep(50);
        System.out.println(TunnelService.state + " " + stubs.VpnDevice.config + " " + libv2ray.CoreController.running);
        LinkTileService.refresh(a);
    }
}
