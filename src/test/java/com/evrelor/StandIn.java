package com.evrelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrelor.service.EvrelorRestServices;
import com.evrelor.standin.RestStandIn;

import java.util.function.BooleanSupplier;

/**
 * Test helper: a fresh REST stand-in for each test, with the app's REST service back in the state
 * a new process has, and a wait that runs the paused main looper.
 */
public final class StandIn {
    private StandIn() {
    }

    public static RestStandIn start() throws Exception {
        // The service is static and outlives a test, so a login or config left by an earlier test
        // in this JVM would carry over without this reset.
        EvrelorRestServices.service.setAuthenticated(false);
        EvrelorRestServices.service.setConfig(null);
        return RestStandIn.start();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten seconds from now. Work posted to the paused main looper runs only when the test
        // idles it, so each 10 ms round idles it once.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a condition met on the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
