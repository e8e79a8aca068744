/* Stand-in for the NTP servers the SDK asks (time.google.com ...): a local SNTP server. */
package standin.c1;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * SNTP server (RFC 4330) on 127.0.0.1 whose clock runs offsetMs ahead of this machine's: it
 * answers a client request (mode 3) with mode 4, stratum 1, the request's transmit time as
 * originate, and its receive and transmit times.
 */
public class SntpServer {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private final long offsetMs;

    public SntpServer(long offsetMs) throws SocketException {
        this.offsetMs = offsetMs;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    /** "127.0.0.1:port", as the connector settings name NTP servers. */
    public String getAddress() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public SntpServer start() {
        Thread thread = new Thread(this::serve, "sntp-stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis() + offsetMs;
                if (request.getLength() < 48 || (buffer[0] & 0x7) != 3) {
                    continue;
                }
                // Reference ID, reference timestamp, root delay and root dispersion all stay zero
                // here, unlike a real stratum-1 server, which sets them.
                byte[] answer = new byte[48];
                answer[0] = (byte) ((buffer[0] & 0x38) | 4); // same version, mode 4 (server)
                answer[1] = 1; // stratum 1
                System.arraycopy(buffer, 40, answer, 24, 8); // originate = the client's transmit time
                writeTimestamp(answer, 32, received);
                writeTimestamp(answer, 40, System.currentTimeMillis() + offsetMs);
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a bad packet: go on while open
            }
        }
    }

    private static void writeTimestamp(byte[] data, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            data[offset + i] = (byte) seconds;
            data[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
