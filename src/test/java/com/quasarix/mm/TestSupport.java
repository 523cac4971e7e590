package com.quasarix.mm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the tests share: the server stand-in on loopback, the network state, waiting on the main looper. */
public final class TestSupport {
    /**
     * One server per JVM, shared by all tests. Its feedback and counters carry over between tests.
     */
    private static StubServer server;

    private TestSupport() {
    }

    /** Starts the server stand-in once and points the app's URLs at it through api.base. */
    public static StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
        }
        // Set on every call, so a test that pointed api.base elsewhere restores it by calling this
        // again.
        System.setProperty("api.base", server.base());
        return server;
    }

    /** Sets the active network: a ConnectivityManager type, or -1 for none. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A type below zero leaves no active network (null).
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds: work posted from the HTTP and image threads lands there. */
    public static void waitFor(BooleanSupplier done) {
        // Fifteen seconds of wall-clock time, then the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idles before each check, so results already posted count. The 20 ms sleep gives
            // background threads time to post.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
