/*
 * Sets up the backends the app needs and starts its main activity fresh for each test. standIns
 * starts the P4P and C1 backends once per JVM and publishes their URLs as system properties, so it
 * must run before the application reads them. start tears down the activity built by the previous
 * start and clears per-process singletons by reflection. It then builds a new MainActivity and
 * waits until the app state has finished its load. The two servers and the last activity
 * controller are static state shared by every test in the JVM.
 */
package com.obnomex.baseapp;

import android.content.Intent;
import android.net.Uri;

import com.obnomex.p4p.App;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

import p4pbackend.BackendServer;
import standin.c1.C1Backend;

/**
 * The baseapp under test as the Launcher starts it: the stand-ins (P4P backend, C1 backend) on free
 * ports, which CloneConfig reads through p4p.server / c1.server, and MainActivity in CloneApp.
 * Tests: @Config(application = CloneApp.class), standIns() in @BeforeClass, then start(...).
 */
public final class BaseApps {

    private static BackendServer backend;
    private static C1Backend c1;
    /**
     * The controller of the activity that the latest start built. start finishes and destroys it
     * before building the next one, so only one MainActivity is alive at a time.
     */
    private static ActivityController<MainActivity> last;

    private BaseApps() {
    }

    /** Started once per test JVM, before the app is created (it reads the URLs then). */
    public static synchronized BackendServer standIns() throws IOException {
        // The null check makes later calls reuse the same servers. The properties below are
        // written again on every call.
        if (backend == null) {
            // Port 0 lets the system pick a free port, so the real address is known only from
            // getUrl afterwards.
            backend = BackendServer.start(0, new File(BackendServer.DEFAULT_DATA));
            c1 = new C1Backend("app-key", null).start();
        }
        System.setProperty("p4p.server", backend.getUrl());
        // Removing api/ from the C1 API base URL leaves the server root; for example, a base
        // ending in /api/ becomes the same URL ending in /. String.replace removes every
        // occurrence of api/, not only the last one.
        System.setProperty("c1.server", c1.getApiBaseUrl().replace("api/", ""));
        return backend;
    }

    public static C1Backend c1() {
        return c1;
    }

    /**
     * MainActivity started (with the link as its data when given), after the app's load. The one
     * an earlier start gave is finished first, so its listeners leave the event bus.
     */
    public static MainActivity start(String data) throws InterruptedException {
        if (last != null) {
            last.get().finish();
            // Driving the old activity down to destroy is what takes its listeners off the event
            // bus. finish alone only marks it as finishing.
            last.pause().stop().destroy();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (data != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        }
        // The connector and its WebService are one per process: this test's app gets new ones. So do the
        // account (read from this test's preferences) and the cloud state, else an earlier test's bookmarks.
        reset(com.prirovan.connector.sdk.remoting.WebService.class);
        reset(com.obnomex.baseapp.connector.AdViewCache.class);
        reset(com.obnomex.p4p.ConnectivityChecker.class);
        reset(com.obnomex.p4p.cloud.CloudManager.class);
        // setup runs create, start, resume and visible, so the activity is on screen before the
        // wait below.
        last = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = last.get();
        // A last update at or above zero, with no load running, means the app's load has ended.
        // The extra idle afterwards drains the work that load posted.
        host.Launcher.idleUntil(() -> App.get().getAppState().getLastUpdate() >= 0 && !App.get().getAppState().isLoading());
        host.Launcher.idle();
        return activity;
    }

    /**
     * Clears the static field named instance on the given class, so the class holds no object left
     * by an earlier test. A class without that field fails the start with IllegalStateException.
     */
    private static void reset(Class<?> singleton) {
        try {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
