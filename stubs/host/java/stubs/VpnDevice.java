// Stand-in for Android's VPN device under Robolectric, which has none: VpnService.Builder keeps
// what the app sets, and establish() hands out one end of a packet socket pair that works like a
// TUN interface (each write is one packet, each read one packet); the other end stays here for
// the caller. Registered in robolectric.properties, so it is in force for every Robolectric run.
package stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.class)
public class VpnDevice extends ShadowVpnService {
    interface LibC extends Library {
        int socketpair(int domain, int type, int protocol, int[] descriptors);
        int shutdown(int descriptor, int how);
        int close(int descriptor);
    }
    static final LibC C = Native.load("c", LibC.class);
    /** The settings of the interface established last. */
    public static volatile VpnConfig config;
    /** The far end of that interface: what the app writes comes out here, and the other way. */
    public static volatile ParcelFileDescriptor peer;
    /** Android keeps a protected socket's packets out of the VPN; here no packet reaches one. */
    @Implementation protected boolean protect(int descriptor) { return descriptor >= 0; }

    /**
     * Android protects the socket's descriptor, which a Socket has only once it is bound or
     * connected, or when it comes from a channel; before that protect throws, as here.
     */
    @Implementation protected boolean protect(Socket socket) {
        if (!socket.isBound() && !socket.isConnected() && socket.getChannel() == null)
            throw new NullPointerException("The socket has no descriptor yet");
        return true;
    }

    @Implementation protected boolean setUnderlyingNetworks(Network[] networks) { return true; }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject VpnService.Builder real;

        // Android reads these addresses with a libcore call the JVM lacks; the JVM reads literals alike.
        static InetAddress numeric(String address) throws UnknownHostException {
            if (!address.contains(":") && !address.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
                throw new IllegalArgumentException("Not a numeric address: " + address);
            return InetAddress.getByName(address);
        }

        @Implementation protected VpnService.Builder addAddress(String address, int prefix) throws UnknownHostException {
            return real.addAddress(numeric(address), prefix);
        }

        @Implementation protected VpnService.Builder addRoute(String address, int prefix) throws UnknownHostException {
            return real.addRoute(numeric(address), prefix);
        }

        @Implementation protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
            return real.addDnsServer(numeric(address));
        }

        /** Android asks the system's package service; here the app's own PackageManager answers. */
        @Implementation protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
            Context service = ReflectionHelpers.getField(real, "this$0");
            service.getPackageManager().getApplicationInfo(packageName, 0);
        }

        /** Null while VPN consent is missing, as Android's. */
        @Implementation protected ParcelFileDescriptor establish() throws IOException {
            Context service = ReflectionHelpers.getField(real, "this$0");
            if (VpnService.prepare(service) != null) return null;
            VpnConfig settings = ReflectionHelpers.getField(real, "mConfig");
            settings.addresses = ReflectionHelpers.getField(real, "mAddresses");
            settings.routes = ReflectionHelpers.getField(real, "mRoutes");
            int[] pair = new int[2];
            // AF_UNIX and SOCK_SEQPACKET keep packet boundaries, as a TUN interface does.
            if (C.socketpair(1, 5, 0, pair) != 0) throw new IOException("socketpair failed");
            config = settings;
            peer = Descriptor.adopt(pair[1]);
            return Descriptor.adopt(pair[0]);
        }
    }

    /** A ParcelFileDescriptor over a socket, beside Robolectric's file-backed ones. */
    @Implements(ParcelFileDescriptor.class)
    public static class Descriptor extends ShadowParcelFileDescriptor {
        static final int NONE = -1, GONE = -2;
        int socket = NONE;

        static ParcelFileDescriptor adopt(int socket) {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.adoptFd(socket);
            ((Descriptor) Shadow.extract(descriptor)).socket = socket;
            return descriptor;
        }

        @Override @Implementation protected int getFd() {
            if (socket == GONE) throw new IllegalStateException("Already closed");
            return socket >= 0 ? socket : super.getFd();
        }

        @Override @Implementation protected void close() throws IOException {
            if (socket == NONE) { super.close(); return; }
            // Shutting the socket down first ends a read that is blocked on it.
            if (socket >= 0) { C.shutdown(socket, 2); C.close(socket); }
            socket = GONE;
        }

        @Implementation protected int detachFd() {
            if (socket < 0) throw new IllegalStateException("Not a socket or already closed");
            int detached = socket;
            socket = GONE;
            return detached;
        }
    }
}
