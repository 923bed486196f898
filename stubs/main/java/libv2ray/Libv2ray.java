// Stand-in for the Xray core library (libv2ray), which no registry serves: it keeps the
// environment the core is set up with.
package libv2ray;

public final class Libv2ray {
    static volatile String assetsPath;

    private Libv2ray() {
    }

    public static void initCoreEnv(String assetsPath, String key) {
        Libv2ray.assetsPath = assetsPath;
    }
}
