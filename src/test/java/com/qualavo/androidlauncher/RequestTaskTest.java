/*
 * Drives RequestTask directly against a StubBroker whose account "alice" has two desktops. Each
 * test edits the preferences or the device id, runs one request and compares the first string
 * delivered to the listener. The broker is started before each test and stopped after it.
 */
package com.qualavo.androidlauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {

    private StubBroker mBroker;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // A fresh broker per test, so its record of started desktops is empty each time.
        mBroker = new StubBroker();
        mBroker.addAccount("alice", "secret", "win", "linux");
        mContext = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        setHost("localhost:" + mBroker.getPort());
    }

    @After
    public void tearDown() {
        mBroker.stop();
    }

    /**
     * The empty desktop name is in neither of alice's lists, so with two desktops the broker
     * answers with a choice instead of starting one.
     */
    private void setHost(String host) {
        mContext.getSharedPreferences("qualaVo", Context.MODE_PRIVATE).edit()
                .putString("host", host).putString("username", "alice")
                .putString("password", "secret").putString("desktop", "").commit();
    }

    /**
     * Collects results through the listener and polls up to 300 rounds of 50 ms (15 seconds),
     * idling the main looper so callbacks run. If nothing arrives, get(0) throws
     * IndexOutOfBoundsException.
     */
    private String run(String request) throws InterruptedException {
        List<String> results = new ArrayList<>();
        new RequestTask(mContext, results::add).execute(request);
        for (int i = 0; i < 300 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.get(0);
    }

    @Test
    public void desktopAnswersFromTheBroker() throws Exception {
        assertEquals("selectdesktop\u00a1win,linux", run("desktop"));
        mContext.getSharedPreferences("qualaVo", Context.MODE_PRIVATE).edit()
                .putString("password", "wrong").commit();
        assertEquals("Unknown user or wrong password", run("desktop"));
        // The broker answers authmode with "Unknown device" only when the request has no
        // "hwaddress".
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("Unknown device", run("authmode"));
    }

    @Test
    public void errorsGiveTheAppsStrings() throws Exception {
        // Nothing is expected to listen on port 1, so the connection fails and the expected text
        // is connection_error_ip followed by the host.
        setHost("localhost:1");
        assertEquals(mContext.getString(R.string.connection_error_ip) + "localhost:1",
                run("authmode"));
        // The broker answers the unknown path /none with 404, which is expected to give
        // connection_error.
        setHost("localhost:" + mBroker.getPort() + "/none");
        assertEquals(mContext.getString(R.string.connection_error), run("authmode"));
        // the desktop answer has no "msg", which an authmode error must carry
        setHost("localhost:" + mBroker.getPort() + "/vdi/desktop?");
        assertEquals(mContext.getString(R.string.parse_error), run("authmode"));
    }
}
