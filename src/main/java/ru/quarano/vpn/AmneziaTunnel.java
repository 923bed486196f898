/*
 * Brings up an AmneziaWG tunnel on Android. It checks that every peer endpoint has resolved, then
 * builds a VpnService interface from the config's addresses, allowed IPs and DNS settings. It
 * hands the interface descriptor to the native backend and then excludes the backend's transport
 * sockets from the VPN. The tunnel handle belongs to each instance, but the lock and
 * library-loaded flag are static, so starts and stops across all instances run one at a time.
 */
package ru.quarano.vpn;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

import org.amnezia.awg.GoBackend;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetNetwork;
import org.amnezia.awg.config.Peer;

final class AmneziaTunnel {
    private static final Object NATIVE_LOCK = new Object();
    private static boolean loaded;
    /**
     * -1 means no running tunnel, so stop() does nothing when called twice.
     */
    private int handle = -1;

    void start(VpnService service, Config config) throws Exception {
        synchronized (NATIVE_LOCK) {
            if (!loaded) {
                System.loadLibrary("wg-go");
                loaded = true;
            }
            for (Peer peer : config.getPeers()) {
                // Every peer's endpoint must already be resolved, and the check fails before any
                // interface is created.
                if (peer.getEndpoint().get().getResolved().isEmpty()) {
                    throw new Exception("Не удалось определить адрес сервера AmneziaWG.");
                }
            }
            String uapi = config.toAwgUserspaceString();
            VpnService.Builder builder = service.new Builder()
                    .setSession("Link · AmneziaWG")
                    .setMtu(config.getInterface().getMtu().orElse(1280));
            for (InetNetwork address : config.getInterface().getAddresses())
                builder.addAddress(address.getAddress(), address.getMask());
            Set<InetNetwork> peerRoutes = new LinkedHashSet<>();
            for (Peer peer : config.getPeers()) peerRoutes.addAll(peer.getAllowedIps());
            for (InetNetwork route : peerRoutes)
                builder.addRoute(networkAddress(route), route.getMask());
            // Both address families may bypass the VPN unless the config is a single peer with a
            // default route (prefix 0). This means a family with no tunnel address is not blocked.
            if (config.getPeers().size() != 1 || !peerRoutes.stream().anyMatch(route -> route.getMask() == 0)) {
                builder.allowFamily(OsConstants.AF_INET);
                builder.allowFamily(OsConstants.AF_INET6);
            }
            for (InetAddress dns : config.getInterface().getDnsServers())
                builder.addDnsServer(dns);
            for (String domain : config.getInterface().getDnsSearchDomains())
                builder.addSearchDomain(domain);
            RoutingSettings.apply(service, builder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
            service.setUnderlyingNetworks(null);
            builder.setBlocking(true);
            ParcelFileDescriptor descriptor = builder.establish();
            if (descriptor == null) throw new Exception("Не получено разрешение VPN.");
            // detachFd passes ownership of the raw descriptor to the backend, so closing the
            // now-empty wrapper leaves the interface open.
            int fd = descriptor.detachFd();
            descriptor.close();
            handle = GoBackend.awgTurnOn("link-awg", fd, uapi);
            if (handle < 0) throw new Exception("Не удалось запустить AmneziaWG.");
            try {
                int ipv4 = GoBackend.awgGetSocketV4(handle);
                int ipv6 = GoBackend.awgGetSocketV6(handle);
                // Both sockets are protected so the tunnel's own traffic is not routed back into
                // it, and at least one of them must exist.
                if ((ipv4 < 0 && ipv6 < 0)
                        || (ipv4 >= 0 && !service.protect(ipv4))
                        || (ipv6 >= 0 && !service.protect(ipv6)))
                    throw new Exception("Не удалось защитить транспортный сокет VPN.");
            } catch (Exception e) {
                // stop() reenters the same monitor, which Java allows, and turns off the
                // already-started backend before the exception is rethrown.
                stop();
                throw e;
            }
        }
    }

    // Clears the host bits beyond the prefix length.
    static InetAddress networkAddress(InetNetwork network) throws Exception {
        byte[] bytes = network.getAddress().getAddress();
        int prefix = network.getMask();
        for (int i = 0; i < bytes.length; i++) {
            int bits = Math.max(0, Math.min(8, prefix - i * 8));
            byte mask = (byte) (bits == 0 ? 0 : 0xff << 8 - bits);
            bytes[i] &= mask;
        }
        return InetAddress.getByAddress(bytes);
    }

    void stop() {
        synchronized (NATIVE_LOCK) {
            if (handle >= 0) {
                GoBackend.awgTurnOff(handle);
                handle = -1;
            }
        }
    }
}
