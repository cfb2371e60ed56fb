/*
 * Reads and writes IPv4 header fields and TCP/UDP ports directly in a byte array, big-endian,
 * through readShort and writeShort. The packet loop reuses one instance over its buffer: it
 * rewrites addresses and ports, then calls updateChecksums. udp builds a fresh reply packet the
 * same way. Port and payload offsets come from the IHL nibble, so they hold only once byte 0 is
 * set.
 */
package mobi.renrodor.skyeye.core;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 packet carrying TCP or UDP, read and rewritten in place in the buffer it was read into.
 * Addresses are ints in network byte order (10.8.0.2 is 0x0A080002). After changing addresses or
 * ports, updateChecksums must run before the packet goes back to the interface, since both the IP
 * header and the TCP/UDP pseudo header cover them.
 */
class IpPacket {
    static final int TCP = 6;
    static final int UDP = 17;

    final byte[] data;

    IpPacket(byte[] data) {
        this.data = data;
    }

    /**
     * A UDP/IPv4 packet from srcIp:srcPort to dstIp:dstPort carrying payload[0..length).
     */
    static IpPacket udp(int srcIp, int srcPort, int dstIp, int dstPort, byte[] payload, int length) {
        // 28 bytes are a 20-byte IP header with no options plus the 8-byte UDP header, so a
        // 100-byte answer makes a 128-byte packet.
        IpPacket p = new IpPacket(new byte[28 + length]);
        // Version 4 and IHL 5 (20 bytes). It is written first because the port setters find the
        // UDP header through headerLength.
        p.data[0] = 0x45;
        p.writeShort(2, 28 + length);
        // TTL 64; identification, flags and fragment offset stay zero.
        p.data[8] = 64;
        p.data[9] = UDP;
        p.setSourceIp(srcIp);
        p.setDestIp(dstIp);
        p.setSourcePort(srcPort);
        p.setDestPort(dstPort);
        p.writeShort(24, 8 + length);
        System.arraycopy(payload, 0, p.data, 28, length);
        // Runs last, once every field the checksums cover is written.
        p.updateChecksums();
        return p;
    }

    static InetAddress toAddress(int ip) throws UnknownHostException {
        // Takes the octets from most to least significant, so 0x0A080002 becomes 10.8.0.2.
        return InetAddress.getByAddress(new byte[] {(byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip});
    }

    int version() {
        // The top nibble of byte 0; the packet loop drops anything but 4.
        return (data[0] >> 4) & 0x0f;
    }

    int headerLength() {
        // IHL counts 32-bit words: 5 gives 20 bytes and 15 the maximum, 60.
        return (data[0] & 0x0f) * 4;
    }

    int totalLength() {
        return readShort(2);
    }

    int protocol() {
        return data[9] & 0xff;
    }

    int sourceIp() {
        return readInt(12);
    }

    void setSourceIp(int ip) {
        writeInt(12, ip);
    }

    int destIp() {
        return readInt(16);
    }

    void setDestIp(int ip) {
        writeInt(16, ip);
    }

    /** TCP and UDP both start with the source port, then the destination port. */
    int sourcePort() {
        return readShort(headerLength());
    }

    void setSourcePort(int port) {
        writeShort(headerLength(), port);
    }

    int destPort() {
        return readShort(headerLength() + 2);
    }

    void setDestPort(int port) {
        writeShort(headerLength() + 2, port);
    }

    /** Offset of the UDP payload, after the 8-byte UDP header. */
    int udpPayloadOffset() {
        return headerLength() + 8;
    }

    /**
     * Recomputes the IP header checksum and the TCP or UDP checksum, which also covers the
     * addresses through the pseudo header.
     */
    void updateChecksums() {
        int ihl = headerLength();
        int segment = totalLength() - ihl;
        // The field is zeroed before summing so that its old value is not counted.
        writeShort(10, 0);
        writeShort(10, ~sum(0, ihl, 0) & 0xffff);

        // TCP keeps its checksum 16 bytes into its header, UDP 6 bytes in.
        int at = ihl + (protocol() == TCP ? 16 : 6);
        writeShort(at, 0);
        // Pseudo header: the source and destination addresses as four 16-bit words, the protocol,
        // and the segment length, which is the IP total length less the IP header.
        long pseudo = readShort(12) + readShort(14) + readShort(16) + readShort(18) + protocol() + segment;
        int checksum = ~sum(ihl, segment, pseudo) & 0xffff;
        // For UDP a zero checksum means "none", so a computed zero is sent as all ones.
        if (checksum == 0 && protocol() == UDP) {
            checksum = 0xffff;
        }
        writeShort(at, checksum);
    }

    /** Ones' complement sum of 16-bit words, an odd last byte padded with zero. */
    private int sum(int offset, int length, long acc) {
        // i + 1 < length stops before an odd last byte, which is added below.
        for (int i = 0; i + 1 < length; i += 2) {
            acc += readShort(offset + i);
        }
        if ((length & 1) != 0) {
            acc += (data[offset + length - 1] & 0xff) << 8;
        }
        // Folds carries back in until the sum fits in 16 bits; 0x1FFFE, for example, becomes
        // 0xFFFF.
        while ((acc >> 16) != 0) {
            acc = (acc & 0xffff) + (acc >> 16);
        }
        return (int) acc;
    }

    private int readShort(int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private void writeShort(int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    private int readInt(int offset) {
        return (readShort(offset) << 16) | readShort(offset + 2);
    }

    private void writeInt(int offset, int value) {
        // The unsigned shift keeps the high half within 0 to 0xffff when ip is negative.
        writeShort(offset, value >>> 16);
        writeShort(offset + 2, value & 0xffff);
    }
}
