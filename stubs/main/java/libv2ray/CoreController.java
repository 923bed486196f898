// Stand-in for the Xray core library (libv2ray), which no registry serves and which carries no
// traffic here: it checks the config it is started with, keeps it while running and reports
// startup and shutdown through the handler as the core does.
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    /** The config of the core that runs now, or null. */
    public static volatile String running;
    private final CoreCallbackHandler handler;
    private boolean started;

    public CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public synchronized void startLoop(String config, int tunFd) throws Exception {
        JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("config has no outbound");
        started = true;
        running = config;
        handler.startup();
    }

    public synchronized void stopLoop() throws Exception {
        if (!started) return;
        started = false;
        running = null;
        handler.shutdown();
    }
}
