/*
 * Shared helpers: one backend server for the whole test JVM, its URL placed in the p4p.server
 * property, and a wait until the app's load has finished.
 */
package com.obnomex.p4p;

import java.io.File;
import java.io.IOException;

import p4pbackend.BackendServer;

/** The stand-in backend for the P4P tests, and waiting for the app's load. */
public final class P4PTestSupport {

    private static BackendServer backend;

    private P4PTestSupport() {
    }

    /** Started once per test JVM; points the pdftest app's server URL (read when the app is created) at it. */
    public static synchronized BackendServer backend() throws IOException {
        if (backend == null) {
            // Port 0 here, so the URL actually served is read back from the server below.
            backend = BackendServer.start(0, new File(BackendServer.DEFAULT_DATA));
        }
        // Set on every call, not only the first, so a class that pointed the property elsewhere
        // gets the shared server back.
        System.setProperty("p4p.server", backend.getUrl());
        return backend;
    }

    public static void waitForLoad() throws InterruptedException {
        // Both are needed: a negative last update means no load finished yet, and isLoading covers
        // a load still running.
        host.Launcher.idleUntil(() -> App.get().getAppState().getLastUpdate() >= 0 && !App.get().getAppState().isLoading());
    }
}
