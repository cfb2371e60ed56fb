// Stand-in for the shadowsocks server (a remote service, not rebuilt): a small working server on loopback that decrypts with javax.crypto, so it checks the app's own cipher code.
package stubs.host;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Speaks the stream-cipher shadowsocks protocol for aes-128/192/256-cfb and -ofb: the client
 * sends a 16-byte IV, then, encrypted, the target (ATYP 1, IPv4 address, port) and its data; the
 * server connects to the target and relays both ways, its answers behind its own IV. close()
 * ends the server and every connection.
 */
public class ShadowsocksServer implements Closeable {
    private final ServerSocket serverSocket = new ServerSocket();
    private final SecretKeySpec key;
    private final String transformation;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    /** Port 0 picks a free port; getPort tells which. */
    public ShadowsocksServer(int port, String method, String password) throws Exception {
        // Only methods shaped like aes-256-cfb parse here: index 8 onward gives the mode (CFB) and
        // indexes 4 to 7 give the key bits (256). Shadowsocks also names other ciphers, which this
        // cannot take.
        transformation = "AES/" + method.substring(8).toUpperCase() + "/NoPadding";
        // EVP_BytesToKey with MD5, as shadowsocks derives its keys: MD5(previous + password)...
        byte[] keyBytes = new byte[0];
        byte[] last = new byte[0];
        while (keyBytes.length < 32) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(last);
            last = md5.digest(password.getBytes());
            keyBytes = Arrays.copyOf(keyBytes, keyBytes.length + 16);
            System.arraycopy(last, 0, keyBytes, keyBytes.length - 16, 16);
        }
        key = new SecretKeySpec(keyBytes, 0, Integer.parseInt(method.substring(4, 7)) / 8, "AES");
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        start(() -> {
            try {
                while (true) {
                    Socket client = serverSocket.accept();
                    sockets.add(client);
                    start(() -> serve(client));
                }
            } catch (IOException closed) {
                // close() ends the loop.
            }
        });
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] iv = new byte[16];
            in.readFully(iv);
            Stream decrypt = new Stream(false, iv);
            byte[] head = new byte[7];
            in.readFully(head);
            head = decrypt.update(head, head.length);
            // Only address type 1 is served. A shadowsocks server also accepts type 3 (domain
            // name) and type 4 (IPv6); here those close the client.
            if (head[0] != 1) {
                throw new IOException("only IPv4 targets");
            }
            Socket target = new Socket(InetAddress.getByAddress(Arrays.copyOfRange(head, 1, 5)),
                    ((head[5] & 0xff) << 8) | (head[6] & 0xff));
            sockets.add(target);
            OutputStream out = client.getOutputStream();
            new SecureRandom().nextBytes(iv);
            out.write(iv);
            Stream encrypt = new Stream(true, iv);
            start(() -> relay(target, out, encrypt, client));
            relay(client, target.getOutputStream(), decrypt, target);
        } catch (Exception e) {
            close(client);
        }
    }

    /** Copies from's data to out through the stream until either side ends, then closes both. */
    private void relay(Socket from, OutputStream out, Stream stream, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(stream.update(buffer, n));
            }
        } catch (Exception e) {
            // Either side closed.
        }
        close(from);
        close(to);
    }

    /**
     * One direction's cipher stream. javax.crypto's CFB and OFB hold back a partial block until
     * more data comes, so each piece is run through a fresh cipher from the current feedback
     * register, together with the bytes already seen of the unfinished block.
     */
    private class Stream {
        private final boolean encrypting;
        private final byte[] register;
        private byte[] partial = new byte[0];

        Stream(boolean encrypting, byte[] iv) {
            this.encrypting = encrypting;
            this.register = iv.clone();
        }

        byte[] update(byte[] data, int length) throws Exception {
            byte[] input = Arrays.copyOf(partial, partial.length + length);
            System.arraycopy(data, 0, input, partial.length, length);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(register));
            byte[] output = cipher.doFinal(input);
            int whole = input.length / 16 * 16;
            // CFB feeds back the last whole ciphertext block, OFB the last whole keystream block.
            for (int i = 0, at = whole - 16; whole > 0 && i < 16; i++, at++) {
                byte cipherText = encrypting ? output[at] : input[at];
                register[i] = transformation.contains("CFB") ? cipherText : (byte) (input[at] ^ output[at]);
            }
            partial = Arrays.copyOfRange(input, whole, input.length);
            return Arrays.copyOfRange(output, input.length - length, input.length);
        }
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable, "shadowsocks stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void close(Socket socket) {
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : sockets) {
            close(socket);
        }
    }
}
