/*
 * Runs TunnelService under Robolectric against test doubles: CoreController for the proxy core,
 * GoBackend for AmneziaWG, VpnDevice for the captured interface configuration, and LabServer as a
 * local Link Lab peer. start builds the service, hands it a profile and polls until busy clears.
 * Each test then reads the static state text, the captured device config and the recorded
 * diagnostic reason. These static fields persist between tests, so reset restores them and stop
 * destroys the service and the lab server.
 */
package ru.quarano.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import libv2ray.CoreController;
import org.amnezia.awg.GoBackend;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import stubs.LabServer;
import stubs.VpnDevice;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    static final String KEY_A = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
    static final String KEY_B = "AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=";
    /**
     * The DNS line mixes an address and a domain. The test below expects the address as the DNS
     * server and the domain as a search domain. The Jc, Jmin and Jmax lines make this an AmneziaWG
     * profile.
     */
    static final String AWG = "[Interface]\nPrivateKey = " + KEY_A + "\nAddress = 10.8.0.2/32\nDNS = 9.9.9.9, corp.example\nMTU = 1380\nJc = 4\nJmin = 40\nJmax = 70\n\n"
            + "[Peer]\nPublicKey = " + KEY_B + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n";
    final Application app = RuntimeEnvironment.getApplication();
    LabServer lab;
    TunnelService service;

    @Before public void reset() {
        TunnelService.active = TunnelService.busy = false;
        TunnelService.state = "Не подключено";
        // A null prepare result means the VPN permission has already been granted.
        // failedStartIsRecorded sets a non-null result to take that permission away.
        ShadowVpnService.setPrepareResult(null);
    }

    @After public void stop() throws Exception {
        if (service != null) service.onDestroy();
        if (lab != null) lab.stop(1000);
    }

    /**
     * Polls every 20 ms for up to ten seconds, then checks once more, so a timeout fails with a
     * message instead of hanging.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * The start intent is passed to onStartCommand by hand after create. Startup finishes off the
     * calling thread, so busy going false is the sign that it ended, whether it succeeded or
     * failed.
     */
    void start(String profile) throws Exception {
        Intent intent = new Intent(app, TunnelService.class).putExtra("profile", profile);
        service = Robolectric.buildService(TunnelService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        await(() -> !TunnelService.busy);
    }

    /**
     * Returns NONE when no reason has been recorded.
     */
    String reason() { return ConnectionDiagnostics.prefs(app).getString("reason", "NONE"); }

    static String profile(String text) throws Exception { return Profiles.parse(text).getJSONObject(0).toString(); }

    @Test public void vlessComesUpAndStops() throws Exception {
        String profile = profile("vless://11111111-2222-3333-4444-555555555555@example.com:443?security=tls&type=ws#Frankfurt");
        start(profile);
        assertEquals("VPN включён", TunnelService.state);
        assertEquals(Profiles.compile(profile), CoreController.running);
        assertEquals("[198.18.0.1/30, fd00:696d:6e69:0:0:0:0:1/64]", VpnDevice.config.addresses.toString());
        assertEquals(2, VpnDevice.config.routes.size());
        assertEquals("[1.1.1.1]", VpnDevice.config.dnsServers.toString());
        assertEquals("[ru.quarano.vpn]", VpnDevice.config.disallowedApplications.toString());
        service.onStartCommand(new Intent(app, TunnelService.class).setAction("stop"), 0, 2);
        await(() -> !TunnelService.active && CoreController.running == null);
        assertEquals("USER_STOP", reason());
        assertEquals("Не подключено", TunnelService.state);
    }

    /**
     * A WireGuard profile uses the DNS from its own config instead of 1.1.1.1.
     */
    @Test public void wireguardTakesItsOwnDns() throws Exception {
        start(profile("[Interface]\nPrivateKey = " + KEY_A + "\nAddress = 10.7.0.2/32\nDNS = 9.9.9.9\n[Peer]\nPublicKey = " + KEY_B
                + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = wg.example:51820\n"));
        assertEquals("VPN включён", TunnelService.state);
        assertEquals("[9.9.9.9]", VpnDevice.config.dnsServers.toString());
    }

    /**
     * AmneziaWG runs in GoBackend, and the device takes its address, route, DNS, search domain and
     * MTU from the config. The settings text must carry the keys in hex, the endpoint, jc and the
     * allowed IP. Revoking must empty the backend and record SYSTEM_REVOKED.
     */
    @Test public void amneziaWgComesUpFromItsConf() throws Exception {
        start(profile(AWG));
        assertEquals("AmneziaWG включён", TunnelService.state);
        assertEquals("[10.8.0.2/32]", VpnDevice.config.addresses.toString());
        assertEquals("[0.0.0.0/0 -> 0.0.0.0 mtu 0]", VpnDevice.config.routes.toString());
        assertEquals("[9.9.9.9]", VpnDevice.config.dnsServers.toString());
        assertEquals("[corp.example]", VpnDevice.config.searchDomains.toString());
        assertEquals(1380, VpnDevice.config.mtu);
        String settings = GoBackend.running().get(0);
        assertTrue(settings, settings.contains("private_key=" + "00".repeat(32)) && settings.contains("public_key=" + "01".repeat(32))
                && settings.contains("endpoint=127.0.0.1:51820") && settings.contains("jc=4") && settings.contains("allowed_ip=0.0.0.0/0"));
        service.onRevoke();
        await(() -> GoBackend.running().isEmpty());
        assertEquals("SYSTEM_REVOKED", reason());
    }

    /**
     * A non-null prepare result means there is no VPN permission. The service must give up, record
     * START_FAILURE, show the failure text and leave active false.
     */
    @Test public void failedStartIsRecorded() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent());
        start(profile("trojan://secret@example.com:443#T"));
        assertEquals("START_FAILURE", reason());
        assertEquals("Не удалось запустить VPN. Проверьте профиль и разрешение VPN.", TunnelService.state);
        assertTrue(!TunnelService.active);
    }

    /**
     * With selective routing on, only saved packages that are installed go into the allowed list,
     * and com.example.gone is left out. No disallowed list is set, since Android does not allow
     * both lists on one builder.
     */
    @Test public void selectiveRoutingAllowsOnlyInstalledApps() throws Exception {
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        RoutingSettings.prefs(app).edit().putBoolean("selective", true)
                .putStringSet("packages", Set.of("com.example.mail", "com.example.gone")).commit();
        start(profile("ss://YWVzLTI1Ni1nY206cGFzcw@example.com:8388#S"));
        assertEquals("[com.example.mail]", VpnDevice.config.allowedApplications.toString());
        assertNull(VpnDevice.config.disallowedApplications);
    }

    /**
     * Keeps the server in lab so that stop can shut it down. open returns the wss URL that is put
     * into the profile.
     */
    String labProfile(int version) throws Exception {
        lab = new LabServer();
        return profile("{\"remarks\":\"Lab\",\"linkLab\":{\"url\":\"" + lab.open() + "\",\"version\":" + version + "}}");
    }

    /**
     * Version 1 routes only the lab's test subnet. The test writes a raw packet into the peer end
     * of the device and reads one reply within ten seconds. The reply must be 32 bytes and end
     * with the same "link" payload bytes.
     */
    @Test public void linkLabTestNetworkAnswersEcho() throws Exception {
        start(labProfile(1));
        assertEquals("Link Lab · тестовая сеть подключена", TunnelService.state);
        assertEquals("[172.31.90.2/30]", VpnDevice.config.addresses.toString());
        assertEquals("[172.28.99.0/24 -> 0.0.0.0 mtu 0]", VpnDevice.config.routes.toString());
        byte[] request = {0x45, 0, 0, 32, 0, 1, 0, 0, 64, 1, 0, 0, (byte) 172, 31, 90, 2, (byte) 172, 28, 99, 7,
                8, 0, 0, 0, 0, 1, 0, 1, 'l', 'i', 'n', 'k'};
        new FileOutputStream(VpnDevice.peer.getFileDescriptor()).write(request);
        byte[] reply = CompletableFuture.supplyAsync(() -> {
            byte[] buffer = new byte[1500];
            try { return Arrays.copyOf(buffer, new FileInputStream(VpnDevice.peer.getFileDescriptor()).read(buffer)); }
            catch (Exception e) { throw new RuntimeException(e); }
        }).get(10, TimeUnit.SECONDS);
        assertEquals(32, reply.length);
        assertEquals(0, reply[20]);
        assertEquals("[-84, 28, 99, 7, -84, 31, 90, 2]", Arrays.toString(Arrays.copyOfRange(reply, 12, 20)));
        assertEquals("link", new String(reply, 28, 4));
    }

    /**
     * Version 2 routes all IPv4 and IPv6 traffic with DNS 1.1.1.1. When the server closes its
     * clients, the session must end with TRANSPORT_CLOSED and then return to the idle state text.
     */
    @Test public void linkLabCascadeTakesAllTrafficAndEndsWhenServerCloses() throws Exception {
        start(labProfile(2));
        assertEquals("Link Lab · каскад подключён", TunnelService.state);
        assertEquals("[172.31.90.2/30, fd00:696d:6e69:0:0:0:0:2/64]", VpnDevice.config.addresses.toString());
        assertTrue(VpnDevice.config.routes.toString().contains("0.0.0.0/0") && VpnDevice.config.routes.toString().contains("0:0:0:0:0:0:0:0/0"));
        assertEquals("[1.1.1.1]", VpnDevice.config.dnsServers.toString());
        lab.closeClients();
        await(() -> !TunnelService.active && "TRANSPORT_CLOSED".equals(reason()));
        await(() -> "Не подключено".equals(TunnelService.state));
    }

    /**
     * Binding port 0 picks a free port, and closing the socket at once leaves nothing listening
     * there. The profile JSON is passed to start without going through parse. Startup must fail
     * with START_FAILURE.
     */
    @Test public void unreachableLabServerFailsToStart() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        start(new JSONObject("{\"linkLab\":{\"url\":\"wss://localhost:" + port + "/\",\"version\":1}}").toString());
        assertEquals("START_FAILURE", reason());
    }
}
