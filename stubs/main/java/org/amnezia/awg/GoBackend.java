// Stand-in for the AmneziaWG library's native userspace backend (libwg-go), which no registry
// serves and which runs no tunnel here: it checks the settings it is given and keeps a handle and
// a bound IPv4 UDP transport socket for each tunnel turned on, until it is turned off.
package org.amnezia.awg;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoBackend {
    private static final Map<Integer, String> settings = new HashMap<>();
    private static final Map<Integer, DatagramChannel> sockets = new HashMap<>();
    private static int next;

    private GoBackend() {
    }

    /** Returns a handle, or -1 for settings without a private key or a peer. */
    public static synchronized int awgTurnOn(String name, int tunFd, String userspaceSettings) {
        if (!userspaceSettings.contains("private_key=") || !userspaceSettings.contains("public_key=")) return -1;
        try {
            sockets.put(next, DatagramChannel.open(StandardProtocolFamily.INET).bind(null));
        } catch (IOException e) {
            return -1;
        }
        settings.put(next, userspaceSettings);
        return next++;
    }

    public static synchronized void awgTurnOff(int handle) {
        settings.remove(handle);
        DatagramChannel socket = sockets.remove(handle);
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The transport socket's descriptor number, which the JDK gives through its channel interface. */
    public static synchronized int awgGetSocketV4(int handle) {
        try {
            return (Integer) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal").invoke(sockets.get(handle));
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int awgGetSocketV6(int handle) {
        return -1;
    }

    /** The settings of every tunnel that is on. */
    public static synchronized List<String> running() {
        return new ArrayList<>(settings.values());
    }
}
