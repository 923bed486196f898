// Stand-in for the AmneziaWG library's config model (org.amnezia.awg.config), which no registry
// serves: an IP address with its prefix length, as Address and AllowedIPs give it.
package org.amnezia.awg.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Objects;

public final class InetNetwork {
    private final InetAddress address;
    private final int mask;

    private InetNetwork(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    /**
     * The library's parse is public and throws a checked ParseException; this one is
     * package-private and throws IllegalArgumentException.
     */
    static InetNetwork parse(String value) {
        String[] parts = value.trim().split("/", -1);
        InetAddress address = literal(parts[0]);
        int max = address instanceof Inet4Address ? 32 : 128;
        if (parts.length > 2 || parts.length == 2 && !parts[1].matches("\\d{1,3}"))
            throw new IllegalArgumentException("Bad prefix: " + value);
        int mask = parts.length == 2 ? Integer.parseInt(parts[1]) : max;
        if (mask > max) throw new IllegalArgumentException("Bad prefix: " + value);
        return new InetNetwork(address, mask);
    }

    /** Reads an IP literal without a name lookup. */
    static InetAddress literal(String value) {
        String text = value.trim();
        if (text.startsWith("[") && text.endsWith("]")) text = text.substring(1, text.length() - 1);
        if (!text.contains(":") && !text.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
            throw new IllegalArgumentException("Not an IP address: " + value);
        try {
            return InetAddress.getByName(text);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an IP address: " + value);
        }
    }

    public InetAddress getAddress() { return address; }

    public int getMask() { return mask; }

    @Override public boolean equals(Object other) {
        return other instanceof InetNetwork && ((InetNetwork) other).address.equals(address)
                && ((InetNetwork) other).mask == mask;
    }

    @Override public int hashCode() { return Objects.hash(address, mask); }

    @Override public String toString() { return address.getHostAddress() + "/" + mask; }
}
