/*
 * Stand-in for the TV, which is a device and is not rebuilt: a small fake of its remote-control
 * service, listening on 127.0.0.1 only, for the tests and the start.
 * - TCP port 55000: reads the authentication frame and answers it (access granted, unless the code
 *   that started it queued other answers), then acknowledges each key frame and prints its key.
 * - UDP port 1900: answers an SSDP M-SEARCH with a reply whose LOCATION names
 *   RemoteControlReceiver.xml.
 * Run alone: java stubs/faketv/FakeTv.java
 */
package faketv;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class FakeTv implements Closeable {

    public static final byte[] GRANTED = {0x64, 0, 1, 0};
    public static final byte[] DENIED = {0x64, 0, 0, 0};
    public static final byte[] TIMEOUT = {0x65, 0};

    /** Answers to the next authentications, in order; access is granted once they run out. */
    public final Queue<byte[]> authAnswers = new ConcurrentLinkedQueue<>();

    private final ServerSocket tcp = new ServerSocket();
    private final DatagramSocket udp = new DatagramSocket(null);
    private final List<String> keys = new ArrayList<>();
    private int sessions;

    public FakeTv() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(loopback, 55000));
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(loopback, 1900));
        start(this::acceptSessions);
        start(this::answerSearches);
    }

    public static void main(String[] args) throws IOException {
        new FakeTv();
        System.out.println("Fake TV listening on 127.0.0.1, TCP 55000 and UDP 1900");
    }

    /** The keys received so far, such as KEY_VOLUP. */
    public synchronized List<String> keys() {
        return new ArrayList<>(keys);
    }

    /** Waits up to 10 s until count keys have arrived, and returns all received. */
    public synchronized List<String> awaitKeys(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (keys.size() < count && System.currentTimeMillis() < end) wait(100);
        return keys();
    }

    /** Waits up to 10 s until count sessions have ended. */
    public synchronized int awaitSessions(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (sessions < count && System.currentTimeMillis() < end) wait(100);
        return sessions;
    }

    @Override
    public void close() throws IOException {
        tcp.close();
        udp.close();
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop, "FakeTv");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptSessions() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                start(() -> serve(socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] auth = readFrame(in);
            if (auth == null || auth.length < 2 || auth[0] != 100) return;
            byte[] answer = authAnswers.poll();
            reply(out, answer == null ? GRANTED : answer);
            byte[] frame;
            while ((frame = readFrame(in)) != null) {
                // A key payload: three zero bytes, then the Base64 of the key name as a string.
                if (frame.length < 5 || frame[0] != 0 || frame[1] != 0 || frame[2] != 0) return;
                String key = new String(Base64.getDecoder().decode(readString(new ByteArrayInputStream(frame, 3, frame.length - 3))), "UTF-8");
                System.out.println("Fake TV received " + key);
                synchronized (this) {
                    keys.add(key);
                    notifyAll();
                }
                reply(out, new byte[]{0, 0, 0, 0});
            }
        } catch (IOException ignored) {
            // The phone went away.
        } finally {
            synchronized (this) {
                sessions++;
                notifyAll();
            }
        }
    }

    /** A frame: a type byte, the sender's name and the payload, each string length-prefixed. */
    private static byte[] readFrame(InputStream in) throws IOException {
        if (in.read() < 0) return null;
        readString(in);
        return readString(in);
    }

    private static byte[] readString(InputStream in) throws IOException {
        int length = readByte(in) | readByte(in) << 8;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) readByte(in);
        return bytes;
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    private static void reply(OutputStream out, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0);
        writeString(frame, "faketv".getBytes("UTF-8"));
        writeString(frame, payload);
        out.write(frame.toByteArray());
        out.flush();
    }

    private static void writeString(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes.length & 0xff);
        out.write(bytes.length >> 8 & 0xff);
        out.write(bytes, 0, bytes.length);
    }

    private void answerSearches() {
        byte[] buf = new byte[8192];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                if (!request.startsWith("M-SEARCH")) continue;
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\n"
                        + "LOCATION: http://127.0.0.1:7676/smp_2_/RemoteControlReceiver.xml\r\n\r\n").getBytes("UTF-8");
                udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException closed) {
                return;
            }
        }
    }
}
