/*
 * Runs the launcher activity under Robolectric against a local StubBroker whose account "alice"
 * has a single desktop. It polls the status text until it reads "ready", then checks the
 * connection values that ended up in the "qualaVo" preferences.
 */
package com.qualavo.androidlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void startGoesFromAuthModeThroughPendingToReady() throws Exception {
        StubBroker broker = new StubBroker();
        // With only one desktop the broker picks "win" without asking for a choice, and its port
        // is 5900 plus index 0, the "5900" expected below.
        broker.addAccount("alice", "secret", "win");
        Context context = RuntimeEnvironment.getApplication();
        // Without a device id the authmode request fails with "Unknown device", as RequestTaskTest
        // checks.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        SharedPreferences settings = context.getSharedPreferences("qualaVo", Context.MODE_PRIVATE);
        // commit() writes synchronously, so these values exist before the activity starts its
        // task.
        settings.edit().putString("host", "localhost:" + broker.getPort())
                .putString("username", "alice").putString("password", "secret").commit();

        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TextView status = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        // Up to 400 rounds of 50 ms, about 20 seconds. Sleeping lets the background request
        // progress, and idling the main looper runs the callbacks posted back to it.
        for (int i = 0; i < 400 && !status.getText().toString().equals("ready"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stopped before the assertions, so a failing assertion does not leave the server running.
        broker.stop();
        assertEquals("ready", status.getText().toString());
        assertEquals("localhost", settings.getString("spice_address", null));
        assertEquals("5900", settings.getString("spice_port", null));
        // The broker hands out a random UUID as the password, so only a non-empty value is
        // checked.
        assertNotEquals("", settings.getString("spice_password", ""));
        assertFalse(settings.getBoolean("use_ws", true));
        assertTrue(settings.getBoolean("enable_power", false));
    }
}
