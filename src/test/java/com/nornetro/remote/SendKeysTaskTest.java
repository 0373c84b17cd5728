/*
 * Drives SendKeysTask against the fake TV that AppTestBase provides, and judges each case only by
 * the key names the fake recorded: a granted, denied, timed-out or unrecognised authentication
 * answer, a missing host and a lost Wi-Fi connection.
 */
package com.nornetro.remote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import faketv.FakeTv;

@RunWith(RobolectricTestRunner.class)
public class SendKeysTaskTest extends AppTestBase {

    /**
     * Blocks until the task finishes so the assertions that follow see every key it sent; the
     * timed get throws if the task is still running after 30 s, which fails the test instead of
     * hanging it.
     */
    private void send(String keys) throws Exception {
        new SendKeysTask(app).execute(keys).get(30, TimeUnit.SECONDS);
    }

    @Test
    public void grantedSendsEachKeyButNeverTheDelayToken() throws Exception {
        send("MUTE DELAY_500_MILLISECONDS ENTER");
        // The words MUTE and ENTER arrive as KEY_MUTE and KEY_ENTER, while the delay word produces
        // no frame at all.
        assertEquals(asList("KEY_MUTE", "KEY_ENTER"), tv.keys());
    }

    @Test
    public void deniedOrTimeoutSendsNothing() throws Exception {
        // The fake takes one queued answer per authentication, so the first send is denied and the
        // second times out; any later session would be granted.
        tv.authAnswers.add(FakeTv.DENIED);
        tv.authAnswers.add(FakeTv.TIMEOUT);
        send("MUTE");
        send("MUTE");
        // No key will ever arrive to wait for here, so the test waits until both sessions have
        // ended before it checks that the key list is empty.
        assertEquals(2, tv.awaitSessions(2));
        assertEquals(Collections.emptyList(), tv.keys());
    }

    @Test
    public void unknownReplyDropsOnlyThatHost() throws Exception {
        tv.authAnswers.add(new byte[]{0x64, 0, 2, 0});
        prefs().edit().putString("host", "127.0.0.1,127.0.0.1").commit();
        send("MUTE");
        assertEquals(asList("KEY_MUTE"), tv.keys());
    }

    @Test
    public void noHostToastsAndSendsNothing() throws Exception {
        prefs().edit().remove("host").commit();
        send("MUTE");
        assertEquals(app.getString(R.string.error_no_host), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), tv.keys());
    }

    @Test
    public void noWifiToastsAndSendsNothingUntilItConnects() throws Exception {
        setWifi(false);
        send("MUTE");
        assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), tv.keys());
        setWifi(true);
        send("MUTE");
        assertEquals(asList("KEY_MUTE"), tv.keys());
    }
}
