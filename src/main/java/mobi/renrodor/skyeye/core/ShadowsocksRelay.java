/*
 * The packet loop writes sessions and the relay reads them, both keyed by the app's source port.
 * run accepts on the listening socket and starts one tunnel thread per connection. tunnel connects
 * a protected socket to the server, sends the IV and the encrypted target header, then pumps app
 * to server, while a second thread reads the server's IV and pumps back. Every open socket is kept
 * in sockets so that close can end them all, and the private closeQuietly takes a socket out of
 * the set as it closes it.
 */
package mobi.renrodor.skyeye.core;

import android.net.VpnService;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.selvarel.cipher.ByteWiseCipher;
import org.selvarel.cipher.engines.AesEngine;
import org.selvarel.cipher.modes.CfbBlockCipher;
import org.selvarel.cipher.modes.OfbBlockCipher;
import org.selvarel.cipher.params.IvParameters;
import org.selvarel.cipher.params.KeyParameter;

/**
 * The local TCP relay. The packet loop turns each app connection round so that it lands here,
 * and records in sessions the real target under the app's source port, which is the accepted
 * socket's remote port. Each connection is carried to its target through the shadowsocks
 * server: a protected socket (so it does not loop back into the interface), a random IV first in
 * each direction, then the target address and the data, all through the method's cipher.
 */
class ShadowsocksRelay implements Runnable, Closeable {
    /**
     * The AES block size, which is the IV length for every supported method.
     */
    private static final int IV_LENGTH = 16;

    /** App source port to the connection's real target. */
    final Map<Integer, InetSocketAddress> sessions = new ConcurrentHashMap<>();

    private final VpnService service;
    private final InetSocketAddress server;
    /**
     * isSupported allows only cfb or ofb, so false means OFB.
     */
    private final boolean cfb;
    private final byte[] key;
    private final ServerSocket serverSocket;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    /**
     * method must already have passed isSupported.
     */
    ShadowsocksRelay(VpnService service, InetSocketAddress server, String method, String password)
            throws IOException, NoSuchAlgorithmException {
        this.service = service;
        this.server = server;
        this.cfb = method.endsWith("cfb");
        // Characters 4 to 7 of the method give the key size in bits: aes-256-cfb gives 256, a
        // 32-byte key.
        this.key = deriveKey(password, Integer.parseInt(method.substring(4, 7)) / 8);
        // Any address, so the rewritten packets addressed to the interface's own address reach it.
        this.serverSocket = new ServerSocket(0);
    }

    /** aes-128/192/256 in CFB or OFB, the methods org.selvarel's modes give. */
    static boolean isSupported(String method) {
        // The whole string must match, so aes-128-gcm or AES-256-CFB is refused.
        return method.matches("aes-(128|192|256)-(cfb|ofb)");
    }

    /**
     * Shadowsocks' key derivation (OpenSSL's EVP_BytesToKey with MD5, one round, no salt):
     * D1 = MD5(password), Di = MD5(Di-1 + password), concatenated up to the key length.
     */
    static byte[] deriveKey(String password, int length) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] secret = password.getBytes();
        byte[] key = new byte[length];
        byte[] last = new byte[0];
        // Each round adds a 16-byte MD5 digest: a 24-byte key takes two rounds and uses only the
        // first 8 bytes of the second.
        for (int offset = 0; offset < length; offset += last.length) {
            md5.update(last);
            md5.update(secret);
            last = md5.digest();
            System.arraycopy(last, 0, key, offset, Math.min(last.length, length - offset));
        }
        return key;
    }

    int getPort() {
        // A port the system chose at construction; handleTcp compares packets with it to tell the
        // relay's answers from app traffic.
        return serverSocket.getLocalPort();
    }

    /** Opens a socket that VpnService keeps off the interface. */
    Socket protectedSocket() throws IOException {
        // A channel's socket has its descriptor from the start, which protect needs.
        Socket socket = SocketChannel.open().socket();
        // Must be protected before it connects, or its traffic would be routed into the interface.
        service.protect(socket);
        return socket;
    }

    /** Accepts until close. */
    @Override
    public void run() {
        try {
            while (true) {
                // Blocks until a connection arrives or close shuts the server socket, which throws
                // and ends the loop.
                final Socket client = serverSocket.accept();
                sockets.add(client);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        tunnel(client);
                    }
                }, "relay " + client.getPort()).start();
            }
        } catch (IOException closed) {
            // close() ends the loop.
        }
    }

    private void tunnel(final Socket client) {
        Socket remote = null;
        try {
            // The accepted socket's remote port is the app's source port, because handleTcp keeps
            // the source port and changes only the destination.
            InetSocketAddress target = sessions.get(client.getPort());
            // An unknown port has no target; the finally closes the client.
            if (target == null) {
                return;
            }
            remote = protectedSocket();
            // Added before connecting, so close can end it even during the 5-second connect.
            sockets.add(remote);
            remote.connect(server, 5000);

            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each connection, which the server reads before it decrypts.
            random.nextBytes(iv);
            OutputStream out = remote.getOutputStream();
            out.write(iv);
            // The keystream starts with the header and runs on into the data, so this one instance
            // must handle both, in that order.
            ByteWiseCipher encrypt = newCipher(true, iv);

            // The target address comes first in the encrypted stream: ATYP 1 (IPv4), address, port.
            byte[] header = new byte[7];
            header[0] = 1;
            System.arraycopy(target.getAddress().getAddress(), 0, header, 1, 4);
            header[5] = (byte) (target.getPort() >> 8);
            header[6] = (byte) target.getPort();
            // Encrypted in place, so the plain header is never written.
            encrypt.processBytes(header, 0, header.length, header, 0);
            out.write(header);

            final Socket answers = remote;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DataInputStream in = new DataInputStream(answers.getInputStream());
                        byte[] serverIv = new byte[IV_LENGTH];
                        // The server sends its own IV first, and it keys the cipher that decrypts
                        // everything after it.
                        in.readFully(serverIv);
                        pump(in, client.getOutputStream(), newCipher(false, serverIv));
                    } catch (IOException ignored) {
                        // Either side closed.
                    } finally {
                        closeQuietly(client);
                        closeQuietly(answers);
                    }
                }
            }).start();

            // Runs on this thread until the app closes its side; when the server ends, the return
            // thread closes both sockets.
            pump(client.getInputStream(), out, encrypt);
        } catch (IOException ignored) {
            // The server or the app went away; the connection just ends.
        } finally {
            // One direction ending ends the connection.
            closeQuietly(client);
            closeQuietly(remote);
        }
    }

    private ByteWiseCipher newCipher(boolean encrypting, byte[] iv) {
        // 128 is the feedback size in bits, a full AES block; the key's length selects AES-128,
        // 192 or 256.
        ByteWiseCipher cipher = cfb ? new CfbBlockCipher(new AesEngine(), 128)
                : new OfbBlockCipher(new AesEngine(), 128);
        cipher.init(encrypting, new IvParameters(new KeyParameter(key), iv));
        return cipher;
    }

    /** Copies in to out through the cipher, in place, until in ends. */
    private static void pump(InputStream in, OutputStream out, ByteWiseCipher cipher) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read gives -1 at end of stream, which ends the copy.
        while ((n = in.read(buffer)) > 0) {
            cipher.processBytes(buffer, 0, n, buffer, 0);
            out.write(buffer, 0, n);
        }
    }

    /** Stops accepting and ends every open connection. */
    @Override
    public void close() {
        closeQuietly(serverSocket);
        // The set is concurrent, so closing while tunnels add or remove sockets does not fail.
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
    }

    private void closeQuietly(Closeable closeable) {
        // Sockets leave the set as they close, so it holds only those still open.
        if (closeable instanceof Socket) {
            sockets.remove(closeable);
        }
        LocalVpnService.closeQuietly(closeable);
    }
}
