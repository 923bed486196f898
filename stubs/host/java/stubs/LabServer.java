// Stand-in for the Link Lab server, outside code: a WebSocket server over TLS on loopback that
// answers each ICMP echo request addressed into the test network 172.28.99.0/24 with its reply.
// Its certificate is the one the build makes in target/lab (system property lab.keystore).
package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public final class LabServer extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);

    public LabServer() throws Exception {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("lab.keystore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        setReuseAddr(true);
    }

    /** Starts listening and returns the profile URL that reaches this server. */
    public String open() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("lab server did not start");
        return "wss://localhost:" + getPort() + "/lab";
    }

    /** Closes every client connection, as a server that goes away. */
    public void closeClients() {
        for (WebSocket connection : getConnections()) connection.close();
    }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket connection, ClientHandshake handshake) {}

    @Override public void onClose(WebSocket connection, int code, String reason, boolean remote) {}

    @Override public void onMessage(WebSocket connection, String message) {}

    @Override public void onMessage(WebSocket connection, ByteBuffer message) {
        byte[] packet = new byte[message.remaining()];
        message.get(packet);
        byte[] reply = echoReply(packet);
        if (reply != null) connection.send(reply);
    }

    @Override public void onError(WebSocket connection, Exception error) {}

    /** The reply to an IPv4 ICMP echo request into 172.28.99.0/24, or null for any other packet. */
    static byte[] echoReply(byte[] packet) {
        if (packet.length < 20 || (packet[0] & 0xf0) != 0x40) return null;
        int header = (packet[0] & 0x0f) * 4;
        if (packet[9] != 1 || packet.length < header + 8 || packet[header] != 8) return null;
        if ((packet[16] & 0xff) != 172 || (packet[17] & 0xff) != 28 || (packet[18] & 0xff) != 99) return null;
        byte[] reply = packet.clone();
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        reply[header] = 0;
        checksum(reply, header, reply.length, header + 2);
        checksum(reply, 0, header, 10);
        return reply;
    }

    /** Writes the Internet checksum of bytes from..to into the two bytes at field. */
    static void checksum(byte[] data, int from, int to, int field) {
        data[field] = 0;
        data[field + 1] = 0;
        long sum = 0;
        for (int i = from; i < to; i += 2)
            sum += ((data[i] & 0xff) << 8) | (i + 1 < to ? data[i + 1] & 0xff : 0);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        data[field] = (byte) (~sum >> 8);
        data[field + 1] = (byte) ~sum;
    }
}
