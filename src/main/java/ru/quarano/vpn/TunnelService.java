/*
 * Runs the VPN, picking one of three backends from keys in the compiled profile: AmneziaWG, Link
 * Lab over its own tun interface, or the libv2ray core bound to the tun fd. onStartCommand posts
 * the foreground notification on the calling thread and hands all setup and teardown to one worker
 * thread. As a result, starts, stops and backend shutdown callbacks run one at a time in arrival
 * order. The static active, busy and state fields publish status to other components, and each
 * change is followed by LinkTileService.refresh. A generation counter, bumped on every backend
 * start and every close, lets callbacks from an older backend be recognised and ignored.
 */
package ru.quarano.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import go.Seq;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunnelService extends VpnService {
    /**
     * busy means a start or profile switch is under way, and active means a backend is running;
     * both are volatile because they are read outside the worker thread.
     */
    public static volatile boolean active, busy;
    public static volatile String state = "Не подключено";
    /**
     * Once a stop is requested, this stops the backends' own shutdown callbacks from recording a
     * second stop or closing again.
     */
    private volatile boolean stopping;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * After worker.shutdown() in onDestroy, new tasks are rejected and silently dropped.
     */
    private void enqueue(Runnable r) {
        try { worker.execute(r); } catch (RejectedExecutionException ignored) {}
    }
    private CoreController core;
    private AmneziaTunnel amnezia;
    private LinkLabTunnel lab;
    private ParcelFileDescriptor tunnel;
    /**
     * Read and incremented only inside worker tasks, so no synchronisation is needed.
     */
    private long generation;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a system restart and leads to a full stop, since there is no
        // profile to reconnect with.
        if (intent == null || "stop".equals(intent.getAction())) {
            stopping = true;
            ConnectionDiagnostics.stopped(this, intent == null ? "SYSTEM_RESTART" : "USER_STOP");
            enqueue(() -> { close(); stopSelf(); });
            return START_NOT_STICKY;
        }
        // A second start while one is in progress is ignored, but a start while active is allowed
        // and switches profiles.
        if (busy) return START_NOT_STICKY;
        stopping = false; busy = true; state = "Подключаемся…";
        LinkTileService.refresh(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("vpn", "VPN-соединение", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, TunnelService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE);
        // Foreground status is set here on the calling thread, before the slow work on the worker,
        // because the service was started with startForegroundService.
        startForeground(1, new Notification.Builder(this, "vpn").setSmallIcon(R.drawable.icon).setContentTitle("Link").setContentText("VPN-интерфейс активен").setContentIntent(open).setOngoing(true).addAction(0, "Отключить", stop).build());
        enqueue(() -> {
            try {
                String compiled = Profiles.compile(intent.getStringExtra("profile"));
                // close(false) tears down the old backend but keeps busy true, shows the switching
                // state and keeps the notification.
                if (active) close(false);
                JSONObject config = new JSONObject(compiled);
                // The backend is chosen in a fixed order: the amneziaWG key first, then linkLab,
                // otherwise the libv2ray core.
                if (config.has("amneziaWG")) {
                    amnezia = new AmneziaTunnel();
                    amnezia.start(this, AmneziaProfile.config(config));
                    active = true; busy = false; state = "AmneziaWG включён";
                    ConnectionDiagnostics.running(this); LinkTileService.refresh(this); return;
                }
                if (config.has("linkLab")) {
                    LinkLabConfig labConfig = new LinkLabConfig(config);
                    Builder lb = new Builder().setSession("Link Lab · эксперимент")
                            .setMtu(1400).addAddress("172.31.90.2", 30).addRoute("172.28.99.0", 24);
                    if (labConfig.version == 2) {
                        lb.addRoute("0.0.0.0", 0).addAddress("fd00:696d:6e69::2", 64)
                                .addRoute("::", 0).addDnsServer("1.1.1.1");
                    }
                    RoutingSettings.apply(this, lb);
                    tunnel = lb.establish();
                    if (tunnel == null) throw new Exception("VPN permission missing");
                    // The captured generation goes stale after any later close or start, so a late
                    // transport-closed callback does nothing.
                    final long labGeneration = ++generation;
                    // The callback is enqueued rather than run directly so it stays ordered with
                    // stop requests on the worker.
                    lab = new LinkLabTunnel(this, tunnel, () -> enqueue(() -> {
                        if (labGeneration == generation && !stopping) {
                            ConnectionDiagnostics.stopped(this, "TRANSPORT_CLOSED");
                            stopping = true; close(); stopSelf();
                        }
                    }));
                    lab.start(labConfig);
                    active = true; busy = false;
                    state = labConfig.version == 2
                            ? "Link Lab · каскад подключён"
                            : "Link Lab · тестовая сеть подключена";
                    ConnectionDiagnostics.running(this); LinkTileService.refresh(this); return;
                }
                Builder b = new Builder().setSession("Link").setMtu(1360)
                        .addAddress("198.18.0.1", 30).addAddress("fd00:696d:6e69::1", 64)
                        .addRoute("0.0.0.0", 0).addRoute("::", 0);
                RoutingSettings.apply(this, b); // Routing scope is applied before establish().
                JSONObject profileDocument = new JSONObject(intent.getStringExtra("profile"));
                JSONObject outbound = Profiles.proxy(profileDocument);
                JSONArray dns = null;
                if (outbound.getString("protocol").equals("wireguard")) {
                    JSONObject dnsSection = profileDocument.optJSONObject("dns");
                    if (dnsSection != null) dns = dnsSection.optJSONArray("servers");
                }
                if (dns == null || dns.length() == 0) b.addDnsServer("1.1.1.1");
                else for (int i = 0; i < dns.length(); i++) b.addDnsServer(dns.getString(i));
                tunnel = b.establish();
                if (tunnel == null) throw new Exception("VPN permission missing");
                Seq.setContext(getApplicationContext());
                Libv2ray.initCoreEnv(getFilesDir().getAbsolutePath(), "");
                // The same stale-generation guard as Link Lab protects the core's shutdown
                // callback.
                final long coreGeneration = ++generation;
                core = new CoreController(new CoreCallbackHandler() {
                    public long startup() { return 0; }
                    public long shutdown() {
                        enqueue(() -> {
                            if (coreGeneration == generation && !stopping) {
                                ConnectionDiagnostics.stopped(TunnelService.this, "CORE_STOPPED");
                                stopping = true;
                                close(); stopSelf();
                            }
                        });
                        return 0;
                    }
                    public long onEmitStatus(long n, String s) { return 0; }
                });
                // The core uses the tun fd for packets, while the ParcelFileDescriptor that owns
                // it is closed in close().
                core.startLoop(compiled, tunnel.getFd());
                active = true; busy = false; state = "VPN включён";
                ConnectionDiagnostics.running(this);
                LinkTileService.refresh(this);
            } catch (Exception | LinkageError e) {
                stopping = true; ConnectionDiagnostics.stopped(this, "START_FAILURE");
                close();
                state = "Не удалось запустить VPN. Проверьте профиль и разрешение VPN.";
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    private void close() { close(true); }

    private void close(boolean finalStop) {
        // The generation is bumped first, so shutdown callbacks triggered by stopping the backends
        // below see a stale value and return.
        generation++;
        if (amnezia != null) amnezia.stop(); amnezia = null;
        if (lab != null) lab.stop(); lab = null;
        // A failing stopLoop is ignored so the tun interface is still closed.
        try { if (core != null) core.stopLoop(); } catch (Exception ignored) {}
        try { if (tunnel != null) tunnel.close(); } catch (Exception ignored) {}
        core = null; tunnel = null; active = false; busy = !finalStop;
        state = finalStop ? "Не подключено" : "Переключаемся…";
        LinkTileService.refresh(this);
        // Only a final stop records the close and removes the notification; a switch keeps the
        // service in the foreground.
        if (finalStop) { ConnectionDiagnostics.closed(this); stopForeground(STOP_FOREGROUND_REMOVE); }
    }

    @Override
    public void onRevoke() {
        stopping = true; ConnectionDiagnostics.stopped(this, "SYSTEM_REVOKED");
        enqueue(() -> { close(); stopSelf(); });
    }
    @Override
    public void onDestroy() {
        // The destruction is logged only if no stop was already requested and something was
        // running or starting.
        if (!stopping && (active || busy)) ConnectionDiagnostics.stopped(this, "SERVICE_DESTROYED");
        // close is queued before shutdown(), which lets queued tasks finish but rejects new ones,
        // so the teardown still runs.
        stopping = true; enqueue(this::close); worker.shutdown(); super.onDestroy();
    }
}
