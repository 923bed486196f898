/*
 * Checks Profiles, which turns pasted text into a JSON array of profiles. parse takes share links,
 * base64 subscriptions, Xray JSON, WireGuard configs and Link Lab JSON, and throws a user-facing
 * message when it refuses input. proxy returns the outbound for one profile, and compile returns
 * the config string the tunnel runs. connectionKey, connectionTitle and variantTitle group
 * variants and label them. The tests compare messages exactly, so any change to a message text
 * breaks them.
 */
package ru.quarano.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    static final String UUID = "11111111-2222-3333-4444-555555555555";

    /**
     * Passes only if parse throws with exactly this message. If parse accepts the input, the test
     * fails and names that input.
     */
    static void refused(String input, String message) {
        try {
            Profiles.parse(input);
            fail("accepted: " + input);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Parses the input, takes the first profile and returns the outbound that proxy builds for it.
     */
    static JSONObject outbound(String input) throws Exception {
        return Profiles.proxy(Profiles.parse(input).getJSONObject(0));
    }

    static String b64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

    @Test public void shareLinks() throws Exception {
        // A vmess link carries its settings as base64 JSON. The "path" field must end up under
        // wsSettings.
        JSONObject vmess = outbound("vmess://" + b64("{\"add\":\"vm.example\",\"port\":\"443\",\"id\":\"" + UUID + "\",\"net\":\"ws\",\"path\":\"/v\",\"tls\":\"tls\",\"ps\":\"VM\"}"));
        assertEquals("/v", vmess.getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"));
        // The password "pa:ss" holds a colon, so the decoded userinfo must split at the first
        // colon only: the method is the text before it and the password is the rest.
        JSONObject ss = outbound("ss://" + b64("chacha20-ietf-poly1305:pa:ss") + "@ss.example:8388#SS").getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
        assertEquals("chacha20-ietf-poly1305", ss.getString("method"));
        assertEquals("pa:ss", ss.getString("password"));
        // A Trojan link with no security parameter still gets tls. The '+' in the userinfo must
        // stay a plus and not become a space.
        assertEquals("tls", outbound("trojan://p+w@tr.example:443").getJSONObject("streamSettings").getString("security"));
        assertEquals("p+w", outbound("trojan://p+w@tr.example:443").getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("password"));
        refused("vless://" + UUID + "@r.example:443?security=reality&sni=r.example", "REALITY: отсутствует ключ или SNI.");
        refused("vless://" + UUID + "@r.example:443?type=kcp", "Этот транспорт пока не поддерживается.");
        refused("ss://" + b64("aes-256-gcm:x") + "@ss.example:8388?plugin=obfs", "Shadowsocks-плагин пока не поддерживается.");
        refused("http://proxy.example:8080", "Неизвестная схема ссылки.");
        // A link with no port gets the same message as a bad address.
        refused("trojan://p@tr.example", "Неверный адрес/порт сервера.");
    }

    @Test public void subscriptionsAndXrayJson() throws Exception {
        // Subscription text with CRLF line ends and an empty line still gives exactly two
        // profiles, and each link's fragment becomes its remarks.
        JSONArray subscription = Profiles.parse(b64("trojan://a@one.example:443#One\r\n\r\nvless://" + UUID + "@two.example:443#Two\n"));
        assertEquals(2, subscription.length());
        assertEquals("Two", subscription.getJSONObject(1).getString("remarks"));
        refused("not a profile!", "Ожидается подписка, JSON или WG-конфиг.");
        // An empty array is outside the 1–256 range the message names.
        refused("[]", "В подписке должно быть 1–256 серверов.");
        // The leading freedom outbound is passed over, and proxy returns the trojan one.
        JSONObject xray = Profiles.parse("{\"remarks\":\"X\",\"outbounds\":[{\"protocol\":\"freedom\"},{\"protocol\":\"trojan\",\"settings\":{\"servers\":[{\"address\":\"x.example\",\"port\":443,\"password\":\"p\"}]}}]}").getJSONObject(0);
        assertEquals("trojan", Profiles.proxy(xray).getString("protocol"));
        // An outbound with allowInsecure set to true is refused at import.
        refused("{\"outbounds\":[{\"protocol\":\"trojan\",\"settings\":{\"servers\":[{\"address\":\"x.example\",\"port\":443,\"password\":\"p\"}]},"
                + "\"streamSettings\":{\"security\":\"tls\",\"tlsSettings\":{\"allowInsecure\":true}}}]}", "Проверка сертификата TLS должна быть включена.");
        refused("{\"outbounds\":[{\"protocol\":\"http\"}]}", "Нет поддерживаемого подключения.");
    }

    @Test public void wireGuardConf() throws Exception {
        // Uses the keys from TunnelServiceTest and puts a trailing comment on the [Peer] header
        // line.
        String conf = "[Interface]\nPrivateKey = " + TunnelServiceTest.KEY_A + "\nAddress = 10.7.0.2/24\nDNS = 9.9.9.9\n\n[Peer] # main\nPublicKey = "
                + TunnelServiceTest.KEY_B + "\nAllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = wg.example:51820\nPersistentKeepalive = 25\n";
        JSONObject profile = Profiles.parse(conf).getJSONObject(0);
        assertEquals("[\"9.9.9.9\"]", profile.getJSONObject("dns").getJSONArray("servers").toString());
        JSONObject settings = new JSONObject(Profiles.compile(profile.toString())).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings");
        assertEquals("10.7.0.2/32", settings.getJSONArray("address").getString(0));
        // With Address and AllowedIPs each split over two lines, proxy collects every value in
        // order and keeps each prefix as written.
        JSONObject split = Profiles.proxy(Profiles.parse(conf.replace("Address = 10.7.0.2/24", "Address = 10.7.0.2/24\nAddress = fd00::2/64")
                .replace("AllowedIPs = 0.0.0.0/0, ::/0", "AllowedIPs = 0.0.0.0/0\nAllowedIPs = ::/0")).getJSONObject(0)).getJSONObject("settings");
        assertEquals("[\"10.7.0.2\\/24\",\"fd00::2\\/64\"]", split.getJSONArray("address").toString());
        assertEquals("[\"0.0.0.0\\/0\",\"::\\/0\"]", split.getJSONArray("peers").getJSONObject(0).getJSONArray("allowedIPs").toString());
        refused(conf.replace("Address = 10.7.0.2/24", "Address = 10.7.0.2/24\nTable = off"), "Параметр Table не поддерживается. AWG нельзя подключить как обычный WG.");
        // Appended at the end, the MTU line falls inside the Peer section, where it is an unknown
        // key.
        refused(conf + "MTU = 1280\n", "Неизвестный параметр Peer.");
        // An MTU of 1000 is below the 1280–9000 range.
        refused(conf.replace("DNS = 9.9.9.9", "MTU = 1000"), "MTU: 1280–9000.");
        // A PublicKey of the wrong decoded length is refused.
        refused(conf.replace(TunnelServiceTest.KEY_B, "c2hvcnQ="), "WG: ключ должен содержать 32 байта.");
        // A Jc line in the interface section gives the profile an amneziaWG field.
        assertTrue(Profiles.parse(conf.replace("DNS = 9.9.9.9", "Jc = 3")).getJSONObject(0).has("amneziaWG"));
    }

    @Test public void variantsOfOneServerGroupTogether() throws Exception {
        // connectionTitle must reduce "1. Frankfurt gRPC TLS" to Frankfurt. The first two links
        // share a key even though their hosts differ only in letter case. The third has a similar
        // name but a different host, so it gets its own key.
        JSONArray variants = Profiles.parse("vless://" + UUID + "@DE.example:443?type=grpc&security=tls#1.%20Frankfurt%20gRPC%20TLS\n"
                + "trojan://p@de.example:443#2)%20Frankfurt%20TCP\ntrojan://p@nl.example:443#Frankfurt");
        assertEquals("Frankfurt", Profiles.connectionTitle(variants.getJSONObject(0)));
        assertEquals(Profiles.connectionKey(variants.getJSONObject(0)), Profiles.connectionKey(variants.getJSONObject(1)));
        assertTrue(!Profiles.connectionKey(variants.getJSONObject(1)).equals(Profiles.connectionKey(variants.getJSONObject(2))));
        assertEquals("VLESS · grpc · tls", Profiles.variantTitle(variants.getJSONObject(0)));
    }

    @Test public void linkLabProfilesAreCheckedAtImport() throws Exception {
        // compile drops the token and keeps only the url and version. proxy gives a wss URL with
        // no port the port 443.
        JSONObject lab = Profiles.parse("{\"remarks\":\"Lab\",\"linkLab\":{\"url\":\"wss://lab.example/x\",\"version\":2,\"token\":\"drop\"}}").getJSONObject(0);
        assertEquals("{\"remarks\":\"Lab\",\"linkLab\":{\"url\":\"wss:\\/\\/lab.example\\/x\",\"version\":2}}", Profiles.compile(lab.toString()));
        assertEquals(443, Profiles.proxy(lab).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getInt("port"));
        refused("{\"linkLab\":{\"url\":\"ws://lab.example\",\"version\":1}}", "Link Lab: нужен адрес wss:// с именем сервера.");
        refused("{\"linkLab\":{\"url\":\"wss:///path\",\"version\":1}}", "Link Lab: нужен адрес wss:// с именем сервера.");
        // A port above 65535 counts as a bad address.
        refused("{\"linkLab\":{\"url\":\"wss://lab.example:70000\",\"version\":1}}", "Неверный адрес/порт сервера.");
        // The version must be the number 1 or 2: the string "1" and the number 3 are both refused.
        refused("{\"linkLab\":{\"url\":\"wss://lab.example\",\"version\":\"1\"}}", "Link Lab: версия должна быть 1 или 2.");
        refused("{\"linkLab\":{\"url\":\"wss://lab.example\",\"version\":3}}", "Link Lab: версия должна быть 1 или 2.");
    }
}
