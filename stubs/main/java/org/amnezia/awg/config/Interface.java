// Stand-in for the AmneziaWG library's config model (org.amnezia.awg.config), which no registry
// serves: the [Interface] section of a .conf.
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class Interface {
    /** The AmneziaWG settings a .conf may give beside WireGuard's, in lower case. */
    static final Set<String> AWG_KEYS = Set.of("jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
            "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5", "headerprotectionkey",
            "contentpaddingaddition", "rekeyaftertime", "rekeytimeout", "rejectaftertime",
            "keepalivetimeout", "maxhandshakeattempts", "randomtrailers", "disablecookies",
            "j1", "j2", "j3", "itime");
    byte[] privateKey;
    final Set<InetNetwork> addresses = new LinkedHashSet<>();
    final Set<InetAddress> dnsServers = new LinkedHashSet<>();
    final Set<String> dnsSearchDomains = new LinkedHashSet<>();
    final Set<String> includedApplications = new LinkedHashSet<>();
    final Set<String> excludedApplications = new LinkedHashSet<>();
    /** AmneziaWG values under their keys as the .conf wrote them. */
    final Map<String, String> awg = new LinkedHashMap<>();
    Integer mtu, listenPort;

    void set(String key, String value) {
        switch (key.toLowerCase(Locale.ROOT)) {
            case "privatekey": privateKey = Config.key(value); break;
            case "address": for (String item : Config.list(value)) addresses.add(InetNetwork.parse(item)); break;
            case "dns":
                // IP literals are servers, anything else is a search domain.
                for (String item : Config.list(value)) {
                    if (item.contains(":") || item.matches("\\d{1,3}(\\.\\d{1,3}){3}")) dnsServers.add(InetNetwork.literal(item));
                    else dnsSearchDomains.add(item);
                }
                break;
            case "mtu": mtu = Config.number(value, 1, 65535); break;
            case "listenport": listenPort = Config.number(value, 0, 65535); break;
            case "includedapplications": includedApplications.addAll(Config.list(value)); break;
            case "excludedapplications": excludedApplications.addAll(Config.list(value)); break;
            default:
                if (!AWG_KEYS.contains(key.toLowerCase(Locale.ROOT)) || value.isEmpty())
                    throw new IllegalArgumentException("Unknown or empty Interface key: " + key);
                awg.put(key, value);
        }
    }

    /**
     * The getters here hand out the live, modifiable sets that set fills, whereas the library's
     * Interface returns unmodifiable copies, so a change made through them here alters this stub's
     * stored settings.
     */
    public Set<InetNetwork> getAddresses() { return addresses; }

    public Set<InetAddress> getDnsServers() { return dnsServers; }

    public Set<String> getDnsSearchDomains() { return dnsSearchDomains; }

    public Optional<Integer> getMtu() { return Optional.ofNullable(mtu); }

    public Set<String> getIncludedApplications() { return includedApplications; }

    public Set<String> getExcludedApplications() { return excludedApplications; }
}
