package com.obnomex.p4p;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import p4pbackend.BackendServer;

/** The stand-in backend for the P4P tests, and waiting for background work. */
public final class P4PTestSupport {

    private static BackendServer backend;

    private P4PTestSupport() {
    }

    /** Started once per test JVM; points the pdftest app's server URL (read when the app is created) at it. */
    public static synchronized BackendServer backend() throws IOException {
        if (backend == null) {
            backend = BackendServer.start(0, new File(BackendServer.DEFAULT_DATA));
        }
        System.setProperty("p4p.server", backend.getUrl());
        return backend;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    public static void waitForLoad() throws InterruptedException {
        waitFor(() -> App.get().getAppState().getLastUpdate() >= 0 && !App.get().getAppState().isLoading());
    }
}
