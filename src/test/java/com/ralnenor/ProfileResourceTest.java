/*
 * Loads reader profiles from the PaymentServer and checks that they end up both as compatibility
 * values in shared preferences and as a stored config that ConfigStore and ConfigProfile read
 * back.
 */
package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnenor.models.Reader;
import com.ralnenor.sim.PaymentServer;

import org.junit.Test;

public class ProfileResourceTest extends ServerTestBase {
    @Test
    public void profilesLandInPreferencesAndConfigStore() throws Exception {
        final SharedPreferences prefs = ctx.getSharedPreferences("com.cardflight.sdk", Context.MODE_PRIVATE);
        Reader.loadReaderProfiles(ctx);
        // Loading does not finish within the call, so the test waits for the shuttle key; the
        // empty string only serves as a non-null value that ends the wait.
        PaymentServer.await(() -> prefs.contains("shuttle_compatibility") ? "" : null);
        assertEquals(2, prefs.getInt("rambler_compatibility", 0));
        assertEquals(2, prefs.getInt("shuttle_compatibility", 0));

        ConfigStore store = new ConfigStore(ctx);
        assertTrue(store.hasConfig());
        assertEquals(44100, store.read().inputFrequency());
        assertEquals(-9000, store.read().lowLevel());
        assertTrue(new ConfigProfile(ctx).isShuttleCompatible());
    }
}
