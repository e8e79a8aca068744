/*
 * Resolution and measurement are separate steps. resolveMultipleNtpHosts turns the host strings
 * into addresses and remembers each port in PORTS, and performNtpAlgorithm then queries those
 * addresses, looking the port up again. An address that never went through resolution is queried
 * on port 123, and only a run in which some server answers changes MuTime.
 */
package com.prirovan.connector.sdk.ntp.mutime;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SNTP client (RFC 4330): asks each server once and keeps the median clock offset in MuTime.
 * Servers are "host" (port 123) or "host:port".
 */
public final class Ntp {
    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    /**
     * Every access holds this map's lock; a later host that resolves to the same address replaces
     * its port.
     */
    private static final Map<InetAddress, Integer> PORTS = new HashMap<>();

    private Ntp() {
    }

    public static InetAddress[] resolveMultipleNtpHosts(int timeoutMs, String[] hosts) throws UnknownHostException {
        List<InetAddress> addresses = new ArrayList<>();
        for (String host : hosts) {
            // The last colon splits off the port, so "host:1234" uses 1234; a non-numeric port
            // throws NumberFormatException, which escapes this loop.
            int colon = host.lastIndexOf(':');
            try {
                InetAddress address = InetAddress.getByName(colon < 0 ? host : host.substring(0, colon));
                synchronized (PORTS) {
                    PORTS.put(address, colon < 0 ? NTP_PORT : Integer.parseInt(host.substring(colon + 1)));
                }
                addresses.add(address);
            } catch (UnknownHostException e) {
                // try the other servers
            }
        }
        // Unresolvable hosts are skipped; the call fails only when none resolves.
        if (addresses.isEmpty()) {
            throw new UnknownHostException("none of " + Arrays.toString(hosts) + " resolves");
        }
        return addresses.toArray(new InetAddress[0]);
    }

    public static boolean performNtpAlgorithm(int timeoutMs, InetAddress[] hosts) {
        List<Long> offsets = new ArrayList<>();
        for (InetAddress host : hosts) {
            Integer port;
            synchronized (PORTS) {
                port = PORTS.get(host);
            }
            try {
                offsets.add(requestOffset(host, port == null ? NTP_PORT : port, timeoutMs));
            } catch (IOException e) {
                // no answer from this server
            }
        }
        if (offsets.isEmpty()) {
            return false;
        }
        // Sorts in natural order, then takes index size/2: offsets -5, 3, 10, 40 keep 10, the
        // upper of the two middle values.
        offsets.sort(null);
        MuTime.setOffset(offsets.get(offsets.size() / 2));
        return true;
    }

    /**
     * One exchange: offset = ((receive - originate) + (transmit - arrival)) / 2, in ms.
     */
    static long requestOffset(InetAddress host, int port, int timeoutMs) throws IOException {
        byte[] buffer = new byte[PACKET_SIZE];
        buffer[0] = 0x1B; // leap indicator 0, version 3, mode 3 (client)
        try (DatagramSocket socket = new DatagramSocket()) {
            // A receive that waits past timeoutMs throws SocketTimeoutException, an IOException,
            // so the caller skips this server.
            socket.setSoTimeout(timeoutMs);
            long originate = System.currentTimeMillis();
            writeTimestamp(buffer, 40, originate);
            socket.send(new DatagramPacket(buffer, buffer.length, host, port));
            DatagramPacket answer = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
            socket.receive(answer);
            long arrival = System.currentTimeMillis();
            byte[] data = answer.getData();
            int mode = data[0] & 0x7;
            int stratum = data[1] & 0xff;
            // Rejects short replies, any mode other than 4 (server) and stratum 0. The originate
            // field must echo the transmit field sent; both go through readTimestamp, so exactly
            // the sent bytes must come back.
            if (answer.getLength() < PACKET_SIZE || mode != 4 || stratum == 0
                    || readTimestamp(data, 24) != readTimestamp(buffer, 40)) {
                throw new IOException("invalid NTP answer from " + host);
            }
            long receive = readTimestamp(data, 32);
            long transmit = readTimestamp(data, 40);
            // E.g. originate 1000, receive 1600, transmit 1610, arrival 1060: (600 + 550) / 2 =
            // 575, so the server clock runs 575 ms ahead; integer division truncates.
            return ((receive - originate) + (transmit - arrival)) / 2;
        }
    }

    /** Milliseconds since 1970 from the 64-bit NTP timestamp at offset. */
    static long readTimestamp(byte[] data, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (data[offset + i] & 0xff);
            fraction = (fraction << 8) | (data[offset + 4 + i] & 0xff);
        }
        // Bytes are read as unsigned big-endian; the fraction counts 1/2^32 seconds, so 0x80000000
        // gives 500 ms, and 2208988800 seconds give 0.
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    static void writeTimestamp(byte[] data, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        // Inverse of readTimestamp: 1500 ms gives seconds 2208988801 and fraction 0x80000000,
        // stored big-endian from the last byte back; the fraction truncates, so reading it back
        // may lose a millisecond.
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            data[offset + i] = (byte) seconds;
            data[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
