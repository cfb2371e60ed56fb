/*
 * Runs the VPN service end to end against a local Shadowsocks server and the TunDevice packet
 * interface. Packets are written in with TunDevice.send and the service's output is read back with
 * TunDevice.receive. The connect test goes through the main screen's button. The traffic test
 * starts the service directly for two cipher methods and checks TCP address rewriting, relayed
 * bytes and DNS replies. The failure test feeds bad URLs and a missing interface. Service state is
 * static (isRunning, proxyUrl, listeners, TunDevice.absent), so tearDown resets it, and all
 * waiting goes through await, which drains the main looper between polls.
 */
package mobi.renrodor.skyeye.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import mobi.renrodor.skyeye.R;
import mobi.renrodor.skyeye.ui.MainActivity;
import stubs.host.ShadowsocksServer;
import stubs.host.TunDevice;

/** Connect, traffic and failures through the real service, the device stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LocalVpnServiceTest {
    /**
     * Source address of the packets the test injects as the app; packets the service writes back
     * to the app must carry it as their destination.
     */
    private static final int APP_IP = 0x0A080002;
    private static final int LOOPBACK = 0x7F000001;

    /**
     * Servers and sockets a test opens; tearDown closes them, which also ends the echo and DNS
     * threads that are blocked in accept or receive.
     */
    private final List<Closeable> closeables = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Records status names as they are, and failures as "failed " + error, in arrival order, so
     * tests can wait for a status or count the events.
     */
    private final LocalVpnService.VpnListener recorder = new LocalVpnService.VpnListener() {
        public void onStatusChanged(String status, Boolean isRunning) {
            events.add(status);
        }

        public void onLogReceived(String log) {
        }

        public void onVpnFailed(String error) {
            events.add("failed " + error);
        }
    };
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        // Static state outlives the test instance, so it is reset here; a leftover true isRunning
        // or absent flag would change how the next test's service behaves.
        LocalVpnService.isRunning = false;
        LocalVpnService.removeListener(recorder);
        TunDevice.absent = false;
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (Closeable closeable : closeables) {
            closeable.close();
        }
    }

    @Test
    public void connectsFromMainScreenAndDisconnectsWhenCleared() throws Exception {
        // This test sets no proxyUrl, so the server is opened on the fixed port 8388 with this
        // method and password rather than on a free port.
        closeables.add(new ShadowsocksServer(8388, "aes-256-cfb", "skyeye"));
        final MainActivity activity = startMainScreen();
        final Button button = (Button) activity.findViewById(R.id.connect);

        button.performClick();
        // The click only records the service intent; runStartedService then creates and starts the
        // service from it.
        runStartedService(activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return button.getText().toString().equals(activity.getString(R.string.tap_to_disconnect));
            }
        });

        // Clearing the flag is how the test asks the running service to stop, and the button
        // returning to "tap to connect" shows that it did.
        LocalVpnService.isRunning = false;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return button.getText().toString().equals(activity.getString(R.string.tap_to_connect));
            }
        });
    }

    @Test
    public void carriesTcpAndDnsThroughTheTunnel() throws Exception {
        // Port 0 picks a free loopback port; this socket is the TCP target the app appears to
        // connect to.
        ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        closeables.add(echo);
        serveEcho(echo);
        final DatagramSocket dns = new DatagramSocket(new InetSocketAddress("127.0.0.2", 53));
        closeables.add(dns);
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        DatagramPacket query = new DatagramPacket(new byte[512], 512);
                        dns.receive(query);
                        // Replies to the sender with "answer to " plus the query text, so the test
                        // can match each answer to its request.
                        byte[] reply = ("answer to " + new String(query.getData(), 0, query.getLength())).getBytes();
                        dns.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                    }
                } catch (Exception closed) {
                }
            }
        }).start();
        LocalVpnService.addListener(recorder);

        // Each method gets a fresh server on a free port and a cleared event list, so one
        // iteration's events cannot satisfy the next.
        for (String method : new String[] {"aes-256-cfb", "aes-128-ofb"}) {
            ShadowsocksServer server = new ShadowsocksServer(0, method, "secret");
            closeables.add(server);
            events.clear();
            // No button click precedes this start, so the flag is set by hand, as a click would
            // leave it.
            LocalVpnService.isRunning = true;
            LocalVpnService.proxyUrl = url(method + ":secret@127.0.0.1:" + server.getPort());
            Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
            await(events, "connected");

            // The app's SYN goes back in from the target, keeping the app's port, to the relay.
            int appPort = freePort();
            // The SYN goes from APP_IP:appPort to LOOPBACK at the echo server's port.
            TunDevice.send(tcp(APP_IP, appPort, LOOPBACK, echo.getLocalPort()));
            ByteBuffer syn = received();
            // The offsets assume a 20-byte IPv4 header: 12 and 16 hold the source and destination
            // addresses, 20 and 22 the TCP ports. Ports are masked to read them unsigned, so a
            // short of -1 becomes 65535.
            assertEquals(LOOPBACK, syn.getInt(12));
            assertEquals(APP_IP, syn.getInt(16));
            assertEquals(appPort, syn.getShort(20) & 0xffff);
            int relayPort = syn.getShort(22) & 0xffff;

            // What the kernel then does: the app's connection reaches the relay from the app's port.
            byte[] sent = new byte[20001];
            new Random(1).nextBytes(sent);
            byte[] echoed = new byte[sent.length];
            try (Socket app = new Socket()) {
                // Binding to appPort reproduces the source port that the SYN above announced,
                // since freePort left that port unused.
                app.bind(new InetSocketAddress("127.0.0.1", appPort));
                app.connect(new InetSocketAddress("127.0.0.1", relayPort));
                app.getOutputStream().write(sent);
                // readFully blocks until all 20001 bytes have come back through the relay, the
                // server and the echo.
                new DataInputStream(app.getInputStream()).readFully(echoed);
            }
            // The method name is the assertion message, so a failure shows which cipher broke.
            assertArrayEquals(method, sent, echoed);

            // The relay's answer goes back to the app from the target's address and port.
            TunDevice.send(tcp(APP_IP, relayPort, LOOPBACK, appPort));
            ByteBuffer answer = received();
            assertEquals(LOOPBACK, answer.getInt(12));
            assertEquals(APP_IP, answer.getInt(16));
            assertEquals(echo.getLocalPort(), answer.getShort(20) & 0xffff);
            assertEquals(appPort, answer.getShort(22) & 0xffff);

            // DNS: a query through the interface is answered from its server's address.
            TunDevice.send(udp(APP_IP, 5353, 0x7F000002, 53, "example.org?".getBytes()));
            ByteBuffer reply = received();
            assertEquals(0x7F000002, reply.getInt(12));
            assertEquals(APP_IP, reply.getInt(16));
            // Ports 53 and 5353 fit in a signed short, so these reads need no mask.
            assertEquals(53, reply.getShort(20));
            assertEquals(5353, reply.getShort(22));
            // The payload follows 20 bytes of IP header and 8 bytes of UDP header, so it is read
            // from offset 28 to the packet's limit.
            assertEquals("answer to example.org?", new String(reply.array(), 28, reply.limit() - 28));

            LocalVpnService.isRunning = false;
            // Waiting for "disconnected" makes sure this service has stopped before the next
            // method starts another.
            await(events, "disconnected");
            server.close();
        }
    }

    @Test
    public void failuresShowFailedWithRetry() throws Exception {
        ShadowsocksServer server = new ShadowsocksServer(0, "aes-256-cfb", "skyeye");
        closeables.add(server);
        final MainActivity activity = startMainScreen();
        final Button button = (Button) activity.findViewById(R.id.connect);
        LocalVpnService.addListener(recorder);
        // Each row pairs a proxy URL with the start of the expected failure text: an undecodable
        // URL, an unsupported method, a port with nothing listening, and a working server with no
        // interface.
        String[][] cases = {
                {"ss://!!", "failed bad url"},
                {url("rc4-md5:skyeye@127.0.0.1:8388"), "failed unsupported method: rc4-md5"},
                {url("aes-256-cfb:skyeye@127.0.0.1:" + freePort()), "failed server unreachable"},
                {url("aes-256-cfb:skyeye@127.0.0.1:" + server.getPort()), "failed no interface"},
        };
        // With the interface marked absent, only the last case, whose URL and server are good,
        // gets far enough to fail on the interface.
        TunDevice.absent = true;
        for (final String[] failure : cases) {
            events.clear();
            // Each tap, from the start or from FAILED, starts the service; the test then hands it the URL.
            button.performClick();
            LocalVpnService.proxyUrl = failure[0];
            runStartedService(activity);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return button.getText().toString().equals(activity.getString(R.string.tap_to_Retry));
                }
            });
            // Exactly one event: the failure itself, with no status change recorded before it.
            assertEquals(1, events.size());
            // Only the prefix is compared, and the actual message is the assertion text, so a
            // mismatch shows what came back.
            assertTrue(events.get(0), events.get(0).startsWith(failure[1]));
            assertEquals(false, LocalVpnService.isRunning);
        }
    }

    private MainActivity startMainScreen() {
        // A null prepare result means consent is already given, so tapping connect starts the
        // service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static void runStartedService(MainActivity activity) {
        // Robolectric records startService without running the service; this takes that intent and
        // drives the service's create and start.
        Intent intent = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(LocalVpnService.class, intent).create().startCommand(0, 1);
    }

    private static String url(String origin) {
        return "ss://" + Base64.encodeToString(origin.getBytes(), Base64.NO_WRAP);
    }

    /** The next packet the service wrote, after checking its IP and TCP/UDP checksums. */
    private static ByteBuffer received() throws Exception {
        byte[] p = TunDevice.receive();
        // The low four bits of the first byte count 32-bit words of IP header, so 0x45 gives 5 × 4
        // = 20 bytes.
        int ihl = (p[0] & 15) * 4;
        int length = p.length - ihl;
        // A correct ones'-complement checksum makes the header, its checksum field included, sum
        // to 0xffff.
        assertEquals(0xffff, sum(p, 0, ihl, 0));
        // The TCP or UDP checksum also covers a pseudo-header, added in as the starting sum: the 8
        // address bytes from offset 12, the protocol byte at 9, and the segment length.
        assertEquals(0xffff, sum(p, ihl, length, sum(p, 12, 8, 0) + (p[9] & 0xff) + length));
        return ByteBuffer.wrap(p);
    }

    private static int sum(byte[] p, int offset, int length, long acc) {
        for (int i = 0; i < length; i += 2) {
            // Adds big-endian 16-bit words; an odd final byte is taken as the high byte with a
            // zero low byte.
            acc += ((p[offset + i] & 0xff) << 8) + (i + 1 < length ? p[offset + i + 1] & 0xff : 0);
        }
        // Folds the carries back into the low 16 bits until the sum fits: for example, 0x1fffe
        // becomes 0xfffe + 1 = 0xffff.
        while (acc > 0xffff) {
            acc = (acc & 0xffff) + (acc >> 16);
        }
        return (int) acc;
    }

    private static byte[] tcp(int src, int srcPort, int dst, int dstPort) {
        // 40 bytes: a 20-byte IPv4 header and a 20-byte TCP header, with no options and no
        // payload.
        ByteBuffer b = ByteBuffer.allocate(40);
        // 0x45 is IPv4 with a 5-word header; the position jumps leave type of service,
        // identification and fragment fields at zero.
        b.put((byte) 0x45).position(2);
        b.putShort((short) 40).position(8);
        // TTL 64 and protocol 6, which is TCP; jumping to 12 leaves the header checksum at zero.
        b.put((byte) 64).put((byte) 6).position(12);
        // Sequence 1, acknowledgement 0, data offset 0x50 (5 words), flags 0x02 (SYN alone) and
        // window 65535; the TCP checksum and urgent pointer stay zero.
        b.putInt(src).putInt(dst).putShort((short) srcPort).putShort((short) dstPort).putInt(1).putInt(0)
                .put((byte) 0x50).put((byte) 0x02).putShort((short) 65535);
        return b.array();
    }

    private static byte[] udp(int src, int srcPort, int dst, int dstPort, byte[] payload) {
        // 28 bytes of headers (20 for IPv4, 8 for UDP), followed by the payload.
        ByteBuffer b = ByteBuffer.allocate(28 + payload.length);
        b.put((byte) 0x45).position(2);
        b.putShort((short) b.capacity()).position(8);
        // Protocol 17 is UDP.
        b.put((byte) 64).put((byte) 17).position(12);
        // The UDP length counts its own 8-byte header plus the payload; a zero UDP checksum means
        // none over IPv4.
        b.putInt(src).putInt(dst).putShort((short) srcPort).putShort((short) dstPort)
                .putShort((short) (8 + payload.length)).putShort((short) 0).put(payload);
        return b.array();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port returned had a listener a moment ago and has none once this block closes
            // the socket.
            return socket.getLocalPort();
        }
    }

    private static void serveEcho(final ServerSocket echo) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // Serves one connection at a time and echoes until the client closes.
                        // Closing the server socket makes accept throw, which ends the thread.
                        try (Socket s = echo.accept()) {
                            InputStream in = s.getInputStream();
                            OutputStream out = s.getOutputStream();
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                    }
                } catch (Exception closed) {
                }
            }
        }).start();
    }

    private static void await(final List<String> events, final String event) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // 250 polls of 20 ms give the five seconds; the looper is idled on each poll so that
        // main-thread callbacks the condition depends on get to run.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that running out of time fails the test.
        assertTrue(condition.call());
    }
}
