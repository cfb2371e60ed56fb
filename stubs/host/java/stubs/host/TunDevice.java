// Stand-in for the device behind VpnService.Builder.establish() (the Android kernel's TUN interface, which Robolectric does not have): a shadow registered in robolectric.properties.
package stubs.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * establish() hands the service one end of a pair of loopback datagram channels connected to each
 * other: like a TUN, each write is one packet and each read is one packet, and the service's end
 * is non-blocking (a read with nothing waiting gives 0). Tests keep the other end through send and
 * receive. absent makes establish() return null, as when the system gives no interface.
 */
@Implements(VpnService.Builder.class)
public class TunDevice {
    public static volatile boolean absent;
    private static volatile DatagramChannel device;
    /**
     * Service ends stay referenced: the service closes their descriptor itself, and a collected
     * channel's cleaner must not close that number again.
     */
    private static final List<DatagramChannel> serviceEnds = new ArrayList<>();

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        // Only absent gives null in this stub. Android's establish also gives null when the app is
        // not prepared, and it applies the builder's addresses and routes, which are ignored here.
        if (absent) {
            return null;
        }
        DatagramChannel service = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        DatagramChannel test = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        service.connect(test.getLocalAddress());
        test.connect(service.getLocalAddress());
        service.configureBlocking(false);
        test.configureBlocking(false);
        synchronized (serviceEnds) {
            serviceEnds.add(service);
        }
        device = test;
        Field fd = Class.forName("sun.nio.ch.DatagramChannelImpl").getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(service));
    }

    /** Writes one packet into the interface, as an app's packet. */
    public static void send(byte[] packet) throws IOException {
        device.write(ByteBuffer.wrap(packet));
    }

    /** The next packet the service wrote to the interface, or null after five seconds. */
    public static byte[] receive() throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(65535);
        for (int i = 0; i < 250; i++) {
            if (device.read(buffer) > 0) {
                return Arrays.copyOf(buffer.array(), buffer.position());
            }
            Thread.sleep(20);
        }
        return null;
    }
}
