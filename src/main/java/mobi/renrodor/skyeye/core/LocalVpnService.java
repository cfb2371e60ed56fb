/*
 * Each start makes a worker thread. runVpn does its set-up in a fixed order: parse the URL, check
 * the method, probe the server, start the relay thread, build the interface. Any failure calls
 * fail, which clears isRunning, tells the listeners and stops that start id. The loop then reads
 * one packet at a time into a shared buffer, turns TCP round through handleTcp and the relay, and
 * hands DNS to relayDns on a fresh thread. Listeners sit in a static copy-on-write list and are
 * called only through post; the finally closes the relay and interface however the run ends.
 */
package mobi.renrodor.skyeye.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN. MainActivity sets proxyUrl and isRunning, then starts this service; a worker thread
 * decodes the URL, checks the shadowsocks server, starts the local relay, builds the interface
 * and runs the packet loop until isRunning is cleared or the service is destroyed or revoked.
 * TCP from apps is turned round onto the relay (see handleTcp); DNS queries are relayed through
 * protected sockets; anything else is dropped.
 */
public class LocalVpnService extends VpnService {

    /** Set by MainActivity before startService; cleared to stop. */
    public static volatile boolean isRunning;
    /** "ss://" + Base64 of "method:password@host:port". */
    public static String proxyUrl;

    /** The interface's own address, 10.8.0.2. */
    private static final int LOCAL_IP = 0x0A080002;
    /**
     * Copy-on-write, so a listener added or removed during a callback does not disturb the loop
     * that is calling them.
     */
    private static final List<VpnListener> listeners = new CopyOnWriteArrayList<>();

    /** The thread whose loop is current; a newer start or onDestroy replaces it and the old one ends. */
    private volatile Thread worker;

    public static void addListener(VpnListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(VpnListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Each start replaces worker, so an earlier loop sees it is no longer current, leaves, and
        // closes its own resources.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runVpn(startId);
            }
        }, "LocalVpnService");
        worker.start();
        // The system does not restart the service after killing it; a new run needs proxyUrl set
        // and the service started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // The loop sees the cleared flag on its next pass and closes the interface.
        isRunning = false;
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // The loop compares worker with its own thread, so this ends it on the next pass.
        worker = null;
        super.onDestroy();
    }

    private void runVpn(int startId) {
        ShadowsocksRelay relay = null;
        ParcelFileDescriptor tun = null;
        FileChannel in = null;
        FileChannel out = null;
        try {
            InetSocketAddress server;
            String method;
            String password;
            try {
                // A malformed URL throws StringIndexOutOfBoundsException, NumberFormatException or
                // IllegalArgumentException, and an unset one NullPointerException; the catch below
                // reports all of them as a bad URL.
                String origin = new String(Base64.decode(proxyUrl.substring("ss://".length()), Base64.DEFAULT)).trim();
                int methodEnd = origin.indexOf(':');
                // The method ends at the first ':', while the '@' and the port colon are the last
                // ones, so the password may hold ':' or '@': aes-256-cfb:p@ss@host:8388 gives the
                // password p@ss and port 8388.
                int passwordEnd = origin.lastIndexOf('@');
                int portStart = origin.lastIndexOf(':');
                method = origin.substring(0, methodEnd);
                password = origin.substring(methodEnd + 1, passwordEnd);
                server = new InetSocketAddress(origin.substring(passwordEnd + 1, portStart),
                        Integer.parseInt(origin.substring(portStart + 1)));
            } catch (RuntimeException e) {
                fail("bad url", startId);
                return;
            }
            if (!ShadowsocksRelay.isSupported(method)) {
                fail("unsupported method: " + method, startId);
                return;
            }
            log("server " + server.getHostString() + ":" + server.getPort() + " " + method);

            relay = new ShadowsocksRelay(this, server, method, password);
            // Protected, so the probe goes out directly rather than into an interface; the
            // 3-second connect only proves the server is reachable, and the socket closes at once.
            try (Socket probe = relay.protectedSocket()) {
                probe.connect(server, 3000);
            } catch (IOException e) {
                fail("server unreachable: " + server.getHostString() + ":" + server.getPort(), startId);
                return;
            }
            // The relay is accepting before the interface exists, so the first connection turned
            // round finds it listening.
            new Thread(relay, "relay").start();

            // The default route sends all IPv4 into the interface, so the protected sockets are
            // the only traffic that leaves directly.
            tun = new Builder()
                    .addAddress(InetAddress.getByAddress(new byte[] {10, 8, 0, 2}), 32)
                    .addRoute(InetAddress.getByAddress(new byte[4]), 0)
                    .addDnsServer(InetAddress.getByAddress(new byte[] {8, 8, 8, 8}))
                    .setSession("SkyEye")
                    .establish();
            // establish gives null when the app is not prepared as the VPN.
            if (tun == null) {
                fail("no interface", startId);
                return;
            }
            FileDescriptor fd = tun.getFileDescriptor();
            in = new FileInputStream(fd).getChannel();
            out = new FileOutputStream(fd).getChannel();
            post(new Runnable() {
                @Override
                public void run() {
                    for (VpnListener listener : listeners) {
                        listener.onStatusChanged("connected", true);
                    }
                }
            });

            // A single buffer and one IpPacket over its array serve every read, so each packet
            // must be fully handled before the next read overwrites it.
            ByteBuffer buffer = ByteBuffer.allocate(32767);
            IpPacket packet = new IpPacket(buffer.array());
            while (isRunning && worker == Thread.currentThread()) {
                // Resets position and limit so that the read starts at offset 0, where IpPacket
                // expects byte 0.
                buffer.clear();
                // The interface is non-blocking: 0 means no packet is waiting.
                if (in.read(buffer) <= 0) {
                    Thread.sleep(20);
                    continue;
                }
                if (packet.version() != 4) {
                    continue;
                }
                if (packet.protocol() == IpPacket.TCP && handleTcp(packet, relay)) {
                    // The buffer is larger than the packet, so totalLength bounds the write.
                    out.write(ByteBuffer.wrap(packet.data, 0, packet.totalLength()));
                } else if (packet.protocol() == IpPacket.UDP && packet.destPort() == 53) {
                    relayDns(packet, out);
                }
            }
        } catch (Exception e) {
            // fail clears isRunning and stops this start; returning skips the disconnected notice,
            // but the finally still closes everything.
            fail(e.toString(), startId);
            return;
        } finally {
            closeQuietly(relay);
            closeQuietly(in);
            closeQuietly(out);
            closeQuietly(tun);
        }
        // Reached when the loop leaves normally, by a cleared flag or a newer worker.
        post(new Runnable() {
            @Override
            public void run() {
                for (VpnListener listener : listeners) {
                    listener.onStatusChanged("disconnected", false);
                }
            }
        });
        // stopSelf with a start id stops only if that id is still the latest start, so a newer run
        // keeps the service alive.
        stopSelf(startId);
    }

    /**
     * An app's packet (10.8.0.2:sport to target:dport) goes back in as target:sport to
     * 10.8.0.2:relayPort, so the kernel hands the connection to the relay, which finds the target
     * under sport. The relay's packets (10.8.0.2:relayPort to target:sport) go back in as
     * target:dport to 10.8.0.2:sport, so the app sees its target answer. Returns false for a
     * packet to drop.
     */
    private static boolean handleTcp(IpPacket packet, ShadowsocksRelay relay) throws IOException {
        // Packets from any other address are dropped.
        if (packet.sourceIp() != LOCAL_IP) {
            return false;
        }
        // A packet from the relay's port is the relay's answer; its destination port is the app's
        // source port, the key into sessions.
        if (packet.sourcePort() == relay.getPort()) {
            InetSocketAddress target = relay.sessions.get(packet.destPort());
            if (target == null) {
                return false;
            }
            packet.setSourcePort(target.getPort());
        } else {
            relay.sessions.put(packet.sourcePort(),
                    new InetSocketAddress(IpPacket.toAddress(packet.destIp()), packet.destPort()));
            packet.setDestPort(relay.getPort());
        }
        // Both directions now come from the target's address and go to the interface's own, so the
        // kernel takes them as arriving packets.
        packet.setSourceIp(packet.destIp());
        packet.setDestIp(LOCAL_IP);
        // Addresses and ports have changed, so both checksums must be redone before the write.
        packet.updateChecksums();
        return true;
    }

    /**
     * Sends the query's payload to its server through a protected socket and writes the answer
     * back to the app as a UDP packet from that server. Runs on its own thread so a slow server
     * does not hold up the packet loop.
     */
    private void relayDns(IpPacket packet, final FileChannel out) throws IOException {
        // Captured before the thread starts, because the next read overwrites the packet buffer.
        final int serverIp = packet.destIp();
        final int appPort = packet.sourcePort();
        final int start = packet.udpPayloadOffset();
        // The payload is copied for the same reason; its length is totalLength less the IP and UDP
        // headers.
        final DatagramPacket query = new DatagramPacket(Arrays.copyOfRange(packet.data, start, packet.totalLength()),
                packet.totalLength() - start, IpPacket.toAddress(serverIp), 53);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    // Protected so the query goes out directly instead of back into the interface.
                    protect(socket);
                    // With no answer within 5 seconds the thread logs the timeout and ends, and
                    // the app gets no reply.
                    socket.setSoTimeout(5000);
                    socket.send(query);
                    DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
                    socket.receive(answer);
                    // The reply has the queried server and port 53 as its source, so the app
                    // matches it to its query.
                    IpPacket reply = IpPacket.udp(serverIp, 53, LOCAL_IP, appPort, answer.getData(), answer.getLength());
                    out.write(ByteBuffer.wrap(reply.data));
                } catch (IOException e) {
                    log("dns: " + e);
                }
            }
        }, "dns").start();
    }

    /** Ends the run: clears isRunning, tells the listeners why, and stops this start. */
    private void fail(final String reason, int startId) {
        // Also ends a packet loop that is already running.
        isRunning = false;
        post(new Runnable() {
            @Override
            public void run() {
                for (VpnListener listener : listeners) {
                    listener.onVpnFailed(reason);
                }
            }
        });
        stopSelf(startId);
    }

    private static void log(final String text) {
        post(new Runnable() {
            @Override
            public void run() {
                for (VpnListener listener : listeners) {
                    listener.onLogReceived(text);
                }
            }
        });
    }

    /** Listeners make dialogs and toasts, so they hear everything on the main thread. */
    private static void post(Runnable runnable) {
        // A new Handler each time, so any thread may call this.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Shared with the relay; errors while closing are swallowed so that cleanup always carries on
     * to the next resource.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Already closed or never opened; nothing to report.
            }
        }
    }

    public interface VpnListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(String logString);

        void onVpnFailed(String error);
    }
}
