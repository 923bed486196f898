// Stand-in for the AmneziaWG library's config model (org.amnezia.awg.config), which no registry
// serves: a peer's Endpoint, host and port.
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.util.Optional;

public final class InetEndpoint {
    private final String host;
    private final int port;

    private InetEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    static InetEndpoint parse(String value) {
        String text = value.trim();
        int colon = text.lastIndexOf(':');
        if (colon < 1) throw new IllegalArgumentException("Endpoint needs host:port: " + value);
        String host = text.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        else if (host.contains(":")) throw new IllegalArgumentException("IPv6 endpoint needs brackets: " + value);
        String port = text.substring(colon + 1);
        if (host.isEmpty() || !port.matches("\\d{1,5}") || Integer.parseInt(port) > 65535)
            throw new IllegalArgumentException("Bad endpoint: " + value);
        return new InetEndpoint(host, Integer.parseInt(port));
    }

    public String getHost() { return host; }

    public int getPort() { return port; }

    /** The endpoint with its host as an IP address; empty when the name cannot be resolved. */
    public Optional<InetEndpoint> getResolved() {
        try {
            return Optional.of(new InetEndpoint(InetAddress.getByName(host).getHostAddress(), port));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override public String toString() {
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }
}
