package com.evrelor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.evrelor.standin.RestStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test helper: starts the villager app from its start, LoginActivity, with a villager's
 * credentials stored as a login stores them.
 */
public final class Villager {
    private Villager() {
    }

    /** Adds a user to the stand-in and opens the app as that user (see launch(server, user)). */
    public static RunningVillageActivity launch(RestStandIn server) throws InterruptedException {
        return launch(server, server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret"));
    }

    /** Stores the stand-in user's credentials, opens the app from LoginActivity and waits until it is idle. */
    public static RunningVillageActivity launch(RestStandIn server, RestStandIn.User u) throws InterruptedException {
        // commit() writes before returning, so LoginActivity finds the credentials when it is
        // started just below.
        RuntimeEnvironment.getApplication().getSharedPreferences(AbstractActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putString("userID", u.userID).putString("accessTokenVillager", u.accessToken)
                .putString("userZipcode", u.zipcode).putString("userMobile", u.mobile).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Robolectric records the activity LoginActivity starts but does not launch it, so that
        // activity is built from this intent.
        Intent next = shadowOf(login).getNextStartedActivity();
        RunningVillageActivity a = Robolectric.buildActivity(RunningVillageActivity.class, next).setup().get();
        settle();
        return a;
    }

    /** The user whose credentials launch() stored. */
    public static RestStandIn.User user(RestStandIn server) {
        return server.users.get(RuntimeEnvironment.getApplication().getSharedPreferences(AbstractActivity.PREFS, Context.MODE_PRIVATE)
                .getString("userID", null));
    }

    /** Runs the main looper until no request is in flight and nothing is left to run now. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // After 10 seconds the loop gives up and returns without failing.
        long deadline = System.currentTimeMillis() + 10_000;
        // Stops only when every task the AsyncTask pool took has finished and the main looper has
        // nothing due.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!(pool.getTaskCount() == pool.getCompletedTaskCount() && shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < deadline);
        // Runs whatever a finished task posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
