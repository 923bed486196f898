// Stand-in for the AmneziaWG library's config model (org.amnezia.awg.config), which no registry
// serves: one [Peer] section of a .conf.
package org.amnezia.awg.config;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class Peer {
    byte[] publicKey, presharedKey;
    final Set<InetNetwork> allowedIps = new LinkedHashSet<>();
    InetEndpoint endpoint;
    Integer persistentKeepalive;

    void set(String key, String value) {
        switch (key.toLowerCase(Locale.ROOT)) {
            case "publickey": publicKey = Config.key(value); break;
            case "presharedkey": presharedKey = Config.key(value); break;
            case "allowedips": for (String item : Config.list(value)) allowedIps.add(InetNetwork.parse(item)); break;
            case "endpoint": endpoint = InetEndpoint.parse(value); break;
            // The library also takes "off" here, as zero; this stub rejects it as a bad number.
            case "persistentkeepalive": persistentKeepalive = Config.number(value, 0, 65535); break;
            default: throw new IllegalArgumentException("Unknown Peer key: " + key);
        }
    }

    public Optional<InetEndpoint> getEndpoint() { return Optional.ofNullable(endpoint); }

    public Set<InetNetwork> getAllowedIps() { return allowedIps; }
}
