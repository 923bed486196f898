package ru.quarano.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Carries the tunnel's IP packets over a WebSocket with TLS: each packet read from the VPN
 * interface goes out as one binary message, and each binary message received is written back as
 * one packet.
 */
final class LinkLabTunnel {
    private final VpnService service;
    private final ParcelFileDescriptor tunnel;
    private final Runnable closed;
    private final AtomicBoolean done = new AtomicBoolean();
    private volatile boolean opened;
    private WebSocketClient client;

    LinkLabTunnel(VpnService service, ParcelFileDescriptor tunnel, Runnable closed) {
        this.service = service;
        this.tunnel = tunnel;
        this.closed = closed;
    }

    /** Throws when the connection cannot be opened. */
    void start(LinkLabConfig config) throws Exception {
        URI uri = new URI(config.url);
        int port = uri.getPort() == -1 ? 443 : uri.getPort();
        // The socket is protected before it connects, so its own packets bypass the VPN. Binding
        // gives it the descriptor that protect needs.
        Socket raw = new Socket();
        raw.bind(null);
        if (!service.protect(raw)) throw new IOException("Не удалось защитить сокет Link Lab.");
        raw.connect(new InetSocketAddress(uri.getHost(), port), 15_000);
        SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, uri.getHost(), port, true);
        // The platform's certificate checks, host name included.
        SSLParameters parameters = socket.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(parameters);
        socket.startHandshake();
        FileOutputStream output = new FileOutputStream(tunnel.getFileDescriptor());
        client = new WebSocketClient(uri) {
            @Override public void onOpen(ServerHandshake handshake) { opened = true; }
            @Override public void onMessage(String message) {}
            @Override public void onMessage(ByteBuffer packet) {
                try {
                    output.write(packet.array(), packet.arrayOffset() + packet.position(), packet.remaining());
                } catch (IOException e) {
                    close();
                }
            }
            // Runs the callback once, when an open transport closes by itself.
            @Override public void onClose(int code, String reason, boolean remote) {
                if (opened && done.compareAndSet(false, true)) closed.run();
            }
            @Override public void onError(Exception error) {}
        };
        client.setSocket(socket);
        if (!client.connectBlocking(15, TimeUnit.SECONDS)) {
            stop();
            throw new IOException("Сервер Link Lab недоступен.");
        }
        Thread relay = new Thread(this::relay, "link-lab-relay");
        relay.setDaemon(true);
        relay.start();
    }

    private void relay() {
        byte[] buffer = new byte[65_535];
        FileInputStream input = new FileInputStream(tunnel.getFileDescriptor());
        try {
            // The interface is non-blocking: a read answers 0 while no packet waits, so the loop
            // waits briefly and reads again. -1 or an error means the interface was closed.
            while (!done.get()) {
                int read = input.read(buffer);
                if (read < 0) break;
                if (read == 0) { Thread.sleep(5); continue; }
                if (client.isOpen()) client.send(Arrays.copyOf(buffer, read));
            }
        } catch (Exception ignored) {
            // The interface was closed.
        }
    }

    void stop() {
        done.set(true);
        if (client != null) client.close();
    }
}
