package ru.quarano.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.VpnService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.zip.DeflaterOutputStream;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetNetwork;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AmneziaProfileTest {
    static final String CONF = TunnelServiceTest.AWG;
    static final String GENERIC = "AmneziaWG: проверьте ключи, адреса и параметры .conf. Неизвестные параметры и команды не выполняются.";

    static void refused(Callable<?> call, String message) {
        try {
            call.call();
            fail("accepted");
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    static String link(String json, boolean compressed) throws Exception {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        if (compressed) {
            ByteArrayOutputStream zlib = new ByteArrayOutputStream();
            try (DeflaterOutputStream output = new DeflaterOutputStream(zlib)) { output.write(data); }
            data = ByteBuffer.allocate(4 + zlib.size()).putInt(data.length).put(zlib.toByteArray()).array();
        }
        return "vpn://" + Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static String export(String... containers) {
        return "{\"description\":\"Home\",\"containers\":[" + String.join(",", containers) + "]}";
    }

    static String awg(String conf) {
        return new JSONObject(java.util.Map.of("container", "amnezia-awg", "awg",
                java.util.Map.of("last_config", new JSONObject(java.util.Map.of("config", conf)).toString()))).toString();
    }

    @Test public void amneziaConfIsCheckedAndStoredAsParsed() throws Exception {
        JSONObject profile = Profiles.parse(CONF).getJSONObject(0);
        Config stored = AmneziaProfile.config(profile);
        assertEquals(Config.parse(new java.io.BufferedReader(new java.io.StringReader(CONF))).toAwgQuickString(), stored.toAwgQuickString());
        assertEquals("AmneziaWG · UDP", Profiles.variantTitle(profile));
        refused(() -> AmneziaProfile.parseConfig(CONF.replace("MTU = 1380", "MTU = 1380\nIncludedApplications = com.example")),
                "Удалите IncludedApplications/ExcludedApplications из .conf и выберите приложения в настройках Link.");
        refused(() -> AmneziaProfile.parseConfig(CONF.replace("Jc = 4", "Jc = 4\nJc = 5")), "AmneziaWG: параметр указан несколько раз.");
        refused(() -> AmneziaProfile.parseConfig(CONF.replace("MTU = 1380", "MTU = 500")), "AmneziaWG: MTU должен быть от 576 до 9000.");
        refused(() -> AmneziaProfile.parseConfig(CONF.replace("Endpoint = 127.0.0.1:51820\n", "")), "AmneziaWG: каждому Peer нужны Endpoint и AllowedIPs.");
        refused(() -> AmneziaProfile.parseConfig(CONF.replace("10.8.0.2/32", "10.8.0.2/x")), "AmneziaWG: неверная маска IP-адреса.");
        refused(() -> AmneziaProfile.parseConfig(CONF.replace("Jc", "Jc\u0000")), "AmneziaWG: конфигурация содержит недопустимые управляющие символы.");
    }

    @Test public void confTheParserCannotReadGetsOneMessage() {
        for (String broken : new String[] {
                CONF.replace("Jmax = 70", "PostUp = rm -rf /"),
                CONF.replace("[Peer]", "[Peers]"),
                CONF.replace(TunnelServiceTest.KEY_B, "c2hvcnQ="),
                CONF.replace("10.8.0.2/32", "10.8.0.300/32"),
                CONF.replace("10.8.0.2/32", "10.8.0.2/33"),
                CONF.replace(":51820", ":70000")})
            refused(() -> AmneziaProfile.parseConfig(broken), GENERIC);
    }

    @Test public void amneziaLinks() throws Exception {
        JSONArray plain = Profiles.parse(link(export(awg(CONF)), false));
        assertEquals("Home", plain.getJSONObject(0).getString("remarks"));
        JSONArray packed = Profiles.parse(link(export("{\"container\":\"amnezia-dns\"}", awg(CONF), awg(CONF)), true));
        assertEquals(2, packed.length());
        assertEquals("Home · AmneziaWG", packed.getJSONObject(1).getString("remarks"));
        refused(() -> Profiles.parse("vpn://abc$"), "Ссылка Amnezia повреждена или слишком велика.");
        refused(() -> Profiles.parse(link(export("{\"container\":\"amnezia-openvpn\"}"), false)),
                "В этой ссылке Amnezia есть неподдерживаемый протокол. Экспортируйте отдельно AmneziaWG или WireGuard.");
        refused(() -> Profiles.parse(link(export("{\"container\":\"amnezia-dns\"}"), true)), "В ссылке нет клиентского профиля AmneziaWG или WireGuard.");
        refused(() -> Profiles.parse(link("{'containers':[]}", false)), "Ссылка Amnezia не содержит корректную конфигурацию JSON.");
        String truncated = link(export(awg(CONF)), true);
        refused(() -> Profiles.parse(truncated.substring(0, truncated.length() - 8)), "Ссылка Amnezia повреждена: сжатые данные неполны.");
    }

    @Test public void tunnelNeedsAResolvableEndpointAndRoutesNetworks() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        VpnService service = Robolectric.buildService(TunnelService.class).create().get();
        Config config = AmneziaProfile.parseConfig(CONF.replace("127.0.0.1", "nowhere.invalid"));
        refused(() -> { new AmneziaTunnel().start(service, config); return null; }, "Не удалось определить адрес сервера AmneziaWG.");
        InetNetwork network = AmneziaProfile.parseConfig(CONF.replace("0.0.0.0/0", "10.1.2.3/12")).getPeers().get(0).getAllowedIps().iterator().next();
        assertEquals("10.0.0.0", AmneziaTunnel.networkAddress(network).getHostAddress());
        InetNetwork v6 = AmneziaProfile.parseConfig(CONF.replace("0.0.0.0/0", "fd00::1234/120")).getPeers().get(0).getAllowedIps().iterator().next();
        assertEquals("fd00:0:0:0:0:0:0:1200", AmneziaTunnel.networkAddress(v6).getHostAddress());
    }
}
