// Stand-in for the AmneziaWG library's config model (org.amnezia.awg.config), which no registry
// serves: reads AmneziaWG .conf text and writes it back as .conf text or as the key=value
// settings a userspace backend takes.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Config {
    private final Interface iface = new Interface();
    private final List<Peer> peers = new ArrayList<>();

    /** Throws IllegalArgumentException on a section, key or value it cannot read. */
    public static Config parse(BufferedReader reader) throws IOException {
        // Errors here come as unchecked IllegalArgumentException, unlike the library, whose parse
        // throws its checked BadConfigException, so callers written for one do not catch the
        // other.
        Config config = new Config();
        boolean inInterface = false, seenInterface = false;
        Peer peer = null;
        for (String raw; (raw = reader.readLine()) != null; ) {
            String line = raw.split("#", 2)[0].trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) { inInterface = seenInterface = true; peer = null; continue; }
            if (line.equalsIgnoreCase("[Peer]")) { inInterface = false; peer = new Peer(); config.peers.add(peer); continue; }
            if (line.startsWith("[")) throw new IllegalArgumentException("Unknown section: " + line);
            String[] pair = line.split("=", 2);
            if (pair.length != 2) throw new IllegalArgumentException("Expected key = value: " + line);
            if (inInterface) config.iface.set(pair[0].trim(), pair[1].trim());
            else if (peer != null) peer.set(pair[0].trim(), pair[1].trim());
            else throw new IllegalArgumentException("Key outside a section: " + line);
        }
        if (!seenInterface || config.iface.privateKey == null) throw new IllegalArgumentException("Interface needs a PrivateKey");
        for (Peer each : config.peers)
            if (each.publicKey == null) throw new IllegalArgumentException("Peer needs a PublicKey");
        return config;
    }

    static byte[] key(String value) {
        byte[] key = Base64.getDecoder().decode(value.trim());
        if (key.length != 32) throw new IllegalArgumentException("A key is 32 bytes");
        return key;
    }

    static List<String> list(String value) {
        return Stream.of(value.split(",")).map(String::trim).filter(item -> !item.isEmpty()).collect(Collectors.toList());
    }

    static int number(String value, int min, int max) {
        if (!value.matches("\\d{1,5}") || Integer.parseInt(value) < min || Integer.parseInt(value) > max)
            throw new IllegalArgumentException("Bad number: " + value);
        return Integer.parseInt(value);
    }

    public Interface getInterface() { return iface; }

    public List<Peer> getPeers() { return peers; }

    private static String join(Set<?> items) {
        return items.stream().map(item -> item instanceof InetAddress
                ? ((InetAddress) item).getHostAddress() : item.toString()).collect(Collectors.joining(", "));
    }

    private static void line(StringBuilder out, String key, Object value) {
        if (value != null && !value.toString().isEmpty()) out.append(key).append(" = ").append(value).append('\n');
    }

    public String toAwgQuickString() {
        StringBuilder out = new StringBuilder("[Interface]\n");
        line(out, "PrivateKey", Base64.getEncoder().encodeToString(iface.privateKey));
        line(out, "Address", join(iface.addresses));
        Set<Object> dns = new LinkedHashSet<>(iface.dnsServers);
        dns.addAll(iface.dnsSearchDomains);
        line(out, "DNS", join(dns));
        line(out, "MTU", iface.mtu);
        line(out, "ListenPort", iface.listenPort);
        line(out, "IncludedApplications", String.join(", ", iface.includedApplications));
        line(out, "ExcludedApplications", String.join(", ", iface.excludedApplications));
        for (Map.Entry<String, String> entry : iface.awg.entrySet()) line(out, entry.getKey(), entry.getValue());
        for (Peer peer : peers) {
            out.append("\n[Peer]\n");
            line(out, "PublicKey", Base64.getEncoder().encodeToString(peer.publicKey));
            if (peer.presharedKey != null) line(out, "PresharedKey", Base64.getEncoder().encodeToString(peer.presharedKey));
            line(out, "AllowedIPs", join(peer.allowedIps));
            line(out, "Endpoint", peer.endpoint);
            line(out, "PersistentKeepalive", peer.persistentKeepalive);
        }
        return out.toString();
    }

    /** The settings in the backend's key=value form: keys in hex, endpoints resolved. */
    public String toAwgUserspaceString() {
        HexFormat hex = HexFormat.of();
        StringBuilder out = new StringBuilder();
        out.append("private_key=").append(hex.formatHex(iface.privateKey)).append('\n');
        if (iface.listenPort != null) out.append("listen_port=").append(iface.listenPort).append('\n');
        for (Map.Entry<String, String> entry : iface.awg.entrySet())
            out.append(entry.getKey().toLowerCase(Locale.ROOT)).append('=').append(entry.getValue()).append('\n');
        out.append("replace_peers=true\n");
        for (Peer peer : peers) {
            out.append("public_key=").append(hex.formatHex(peer.publicKey)).append('\n');
            if (peer.presharedKey != null) out.append("preshared_key=").append(hex.formatHex(peer.presharedKey)).append('\n');
            if (peer.endpoint != null)
                peer.endpoint.getResolved().ifPresent(resolved -> out.append("endpoint=").append(resolved).append('\n'));
            if (peer.persistentKeepalive != null)
                out.append("persistent_keepalive_interval=").append(peer.persistentKeepalive).append('\n');
            out.append("replace_allowed_ips=true\n");
            for (InetNetwork ip : peer.allowedIps) out.append("allowed_ip=").append(ip).append('\n');
        }
        return out.toString();
    }
}
