// Stand-in for the AmneziaWG library's native userspace backend (libwg-go), which no registry
// serves and which runs no tunnel here: it checks the settings it is given and keeps a handle for
// each tunnel turned on, until it is turned off.
package org.amnezia.awg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoBackend {
    private static final Map<Integer, String> settings = new HashMap<>();
    private static final Map<Integer, Integer> descriptors = new HashMap<>();
    private static int next;

    private GoBackend() {
    }

    /** Returns a handle, or -1 for settings without a private key or a peer. */
    public static synchronized int awgTurnOn(String name, int tunFd, String userspaceSettings) {
        if (!userspaceSettings.contains("private_key=") || !userspaceSettings.contains("public_key=")) return -1;
        settings.put(next, userspaceSettings);
        descriptors.put(next, tunFd);
        return next++;
    }

    public static synchronized void awgTurnOff(int handle) {
        settings.remove(handle);
        descriptors.remove(handle);
    }

    /** The stand-in sends nothing over the network, so the only descriptor it holds is the tunnel's. */
    public static synchronized int awgGetSocketV4(int handle) {
        return descriptors.getOrDefault(handle, -1);
    }

    public static synchronized int awgGetSocketV6(int handle) {
        return -1;
    }

    /** The settings of every tunnel that is on. */
    public static synchronized List<String> running() {
        return new ArrayList<>(settings.values());
    }
}
