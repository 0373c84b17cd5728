/*
 * Sends one batch of remote-control key presses over the network from a background thread. The
 * constructor runs on the caller's thread: it snapshots the Wi-Fi network info and the host
 * preference, showing a toast when either is missing. doInBackground then hands its arguments to
 * sendKeys. For each comma-separated host, sendKeys opens a session and performs an authentication
 * handshake; only on a granted reply does it send each space-separated key code, waiting for an
 * acknowledgement after each one. A failure on one host is logged and its socket closed before the
 * next host is tried.
 */
package com.nornetro.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Arrays;

import remote.control.tv.AuthResult;
import remote.control.tv.RemoteSession;

public class SendKeysTask extends AsyncTask<String, Void, Void> {

    /**
     * Filled by the first constructor in the process and reused by every later task. The Wi-Fi
     * state is read again by each task.
     */
    private static String macAddress;
    /**
     * Captured once in the constructor; sendKeys reads this same object rather than querying the
     * system again.
     */
    private NetworkInfo wifiNetworkInfo;
    /**
     * Raw preference value, which may list several hosts separated by commas; for example "a,b" is
     * contacted as a, then b.
     */
    private String host;

    public SendKeysTask(Context ctx) {
        super();
        if (macAddress == null) {
            final WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connInfo = wifiManager.getConnectionInfo();
            macAddress = connInfo.getMacAddress();

        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        host = settings.getString("host", null);
        // A missing or empty host only produces a toast. The task can still be executed, and it
        // then sends nothing.
        if (host == null || host.length() == 0) {
            Toast.makeText(ctx.getApplicationContext(), R.string.error_no_host, Toast.LENGTH_SHORT).show();
        }
        // Only a warning here; sendKeys checks this state again before sending.
        if (!wifiNetworkInfo.isConnected()) {
            Toast.makeText(ctx.getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private Void sendKeys(String... keys) {
        if (wifiNetworkInfo.isConnected() && (host != null) && (host.length() > 0)) {
            // Each host gets its own session, handshake and socket, so one host being denied does
            // not affect the others.
            for (String hostname : host.split(",")) {
                RemoteSession remote = null;
                try {
                    remote = new RemoteSession(InetAddress.getByName(hostname));
                    String hostAddress = remote.socket.getLocalAddress().getHostAddress();
                    remote.discardPendingInput(remote.reader);
                    remote.log("Authenticating with ip: " + hostAddress + ", id: " + hostAddress + ", name: Remote Gestures.");
                    // Handshake frame: a zero char, then the app identifier string, then a payload
                    // that starts with chars 100 and 0 and holds the local address twice plus the
                    // name, written as one string.
                    remote.writer.write(0);
                    RemoteSession.writeString(remote.writer, "iphone.iapp.samsung");
                    StringWriter authPayload = new StringWriter();
                    authPayload.write(100);
                    authPayload.write(0);
                    RemoteSession.writeEncodedString(authPayload, hostAddress);
                    RemoteSession.writeEncodedString(authPayload, hostAddress);
                    RemoteSession.writeEncodedString(authPayload, "Remote Gestures");
                    authPayload.flush();
                    RemoteSession.writeString(remote.writer, authPayload.toString());
                    remote.writer.flush();
                    // Long timeout while waiting for the authentication response.
                    remote.socket.setSoTimeout(300000);
                    char[] response = remote.readMessage(remote.reader);
                    // After the reply, reads fall back to 3000 ms, so a missing key
                    // acknowledgement fails within three seconds instead of the five minutes
                    // (300000 ms) allowed for authentication.
                    remote.socket.setSoTimeout(3000);
                    int authResult;
                    // The reply must exactly equal one of three known messages. Anything else
                    // throws, which skips the keys and goes straight to closing the socket.
                    if (Arrays.equals(response, remote.accessGranted)) {
                        remote.log("Authentication response: access granted.");
                        authResult = AuthResult.GRANTED;
                    } else if (Arrays.equals(response, remote.accessDenied)) {
                        remote.log("Authentication response: access denied.");
                        authResult = AuthResult.DENIED;
                    } else {
                        if (!Arrays.equals(response, remote.accessTimeout)) {
                            remote.log("Authentication message is unknown.");
                            throw new IOException("Got unknown response.");
                        }
                        remote.log("Authentication response: timeout.");
                        authResult = AuthResult.TIMEOUT;
                    }
                    // Denied and timeout replies send nothing, and the socket is still closed in
                    // finally.
                    if (authResult == AuthResult.GRANTED) {
                        // Splitting a String "A DOWN ENTER" into array of strings.
                        for (String keyCode : keys[0].split(" ")) {
                            // Only keys[0] is read. A DELAY_500_MILLISECONDS token pauses instead
                            // of sending, and other tokens get the KEY_ prefix: "A
                            // DELAY_500_MILLISECONDS ENTER" sends KEY_A, waits 500 ms, then sends
                            // KEY_ENTER.
                            if (keyCode.equals("DELAY_500_MILLISECONDS")) {
                                Thread.sleep(500);
                            } else {
                                String key = "KEY_" + keyCode;
                                remote.discardPendingInput(remote.reader);
                                remote.log("Sending keycode: " + key + ".");
                                remote.writer.write(0);
                                RemoteSession.writeString(remote.writer, "iphone.iapp.samsung");
                                StringWriter keyPayload = new StringWriter();
                                // Key payload: three zero chars followed by the encoded key name.
                                keyPayload.write(0);
                                keyPayload.write(0);
                                keyPayload.write(0);
                                RemoteSession.writeEncodedString(keyPayload, key);
                                keyPayload.flush();
                                RemoteSession.writeString(remote.writer, keyPayload.toString());
                                remote.writer.flush();
                                // Waits for the reply before the next key. With the 3000 ms
                                // timeout set above, a silent peer throws here and ends the batch
                                // for this host.
                                remote.readAcknowledgement(remote.reader);
                                // A 200 ms gap follows each sent key, so five keys take at least
                                // one second plus any delay tokens.
                                Thread.sleep(200);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catching Exception here covers the host lookup, socket and protocol errors,
                    // and InterruptedException from the sleeps, so the loop goes on to the next
                    // host.
                    Log.e(SendKeysTask.class.getSimpleName(), e.getLocalizedMessage(), e);
                } finally {
                    // remote is null when creating the session itself failed, so there is no
                    // socket to close.
                    if (remote != null) {
                        remote.log("Closing socket connection.");
                        try {
                            remote.socket.close();
                        } catch (IOException closeException) {
                            remote.log("IOException when closing connection: " + closeException.getMessage());
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected Void doInBackground(String[] params) {
        // Runs on the AsyncTask worker thread; the result is always null.
        return sendKeys(params);
    }

    /**
     * Holds four event fields; toString joins them with underscores.
     */
    public static final class TrackingEvent {

        public String category;
        public String action;
        public String label;
        public int value;

        public TrackingEvent(String category, String action, String label, int value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }

        @SuppressLint("DefaultLocale")
        @Override
        final public String toString() {
            // For example, ("Widget", "Click", "MUTE", 0) gives "Widget_Click_MUTE_0". Because %d
            // is formatted with the default locale, the lint warning is suppressed.
            return String.format("%s_%s_%s_%d", category, action, label, value);
        }
    }
}
