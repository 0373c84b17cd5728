/*
 * Opens a TCP socket to the TV on a fixed port and wraps it in an ISO-8859-1 reader and a buffered
 * writer. Callers build frames with the static string helpers and must flush the writer
 * themselves. They read replies with readMessage, whose helpers throw EOFException as soon as the
 * TV closes the stream partway through a frame.
 */
package remote.control.tv;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

/**
 * One connection to the TV's remote-control service. Every frame is built of chars that map one
 * to one to bytes (ISO-8859-1); a string goes as its length in two bytes, low byte first, then its
 * chars.
 */
public class RemoteSession {

    public static final int PORT = 55000;
    private static final String CHARSET = "ISO-8859-1";

    /** Authentication reply payloads. */
    public final char[] accessGranted = {0x64, 0, 1, 0};
    public final char[] accessDenied = {0x64, 0, 0, 0};
    public final char[] accessTimeout = {0x65, 0};

    public final Socket socket;
    public final Reader reader;
    public final BufferedWriter writer;

    public RemoteSession(InetAddress address) throws IOException {
        socket = new Socket(address, PORT);
        reader = new InputStreamReader(socket.getInputStream(), CHARSET);
        // Buffered, so nothing reaches the TV until the caller flushes or the buffer fills.
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), CHARSET));
    }

    public void log(String message) {
        Log.d("RemoteSession", message);
    }

    /** Drops what the TV has already sent and nobody has read. */
    public void discardPendingInput(Reader reader) throws IOException {
        // A true ready() means the next read won't block, so this empties only what has already
        // arrived; a read() of -1 at end of stream also ends the loop.
        while (reader.ready() && reader.read() != -1) {
        }
    }

    public static void writeString(Writer writer, String s) throws IOException {
        // The length goes low byte first: a 300-char string (0x12C) starts with 0x2C, 0x01, and
        // only lengths up to 65535 fit in the two bytes.
        writer.write(s.length() & 0xff);
        writer.write((s.length() >> 8) & 0xff);
        writer.write(s);
    }

    public static void writeEncodedString(Writer writer, String s) throws IOException {
        // Base64 output is ASCII, so its char count equals the number of bytes the TV receives.
        writeString(writer, Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP));
    }

    /** Reads one reply (a type byte, a string, a payload) and returns its payload. */
    public char[] readMessage(Reader reader) throws IOException {
        // The type byte and the first string are read only to move past them.
        readChar(reader);
        readString(reader);
        return readString(reader);
    }

    /** Reads the TV's reply to a key. */
    public void readAcknowledgement(Reader reader) throws IOException {
        readMessage(reader);
    }

    private static char[] readString(Reader reader) throws IOException {
        // Rebuilds the two-byte little-endian length that writeString sends. Java evaluates the
        // left operand first, so the first byte read becomes the low one.
        int length = readChar(reader) | readChar(reader) << 8;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) readChar(reader);
        }
        return chars;
    }

    private static int readChar(Reader reader) throws IOException {
        int c = reader.read();
        if (c < 0) throw new EOFException("The TV closed the connection.");
        return c;
    }
}
