/*
 * Keeps one process-wide receiver for connectivity-change broadcasts, classifies the active
 * network into a NetworkType and posts relevant changes on the event bus under
 * "evNetworkMonitorStatusUpdate". init must run first: it stores the application context, which
 * the constructor needs to register the receiver and which every ConnectivityManager lookup reads,
 * then creates the single instance. Until init runs, getInstance returns null. currentNetworkType,
 * isOnline and isNetworkAvailable query the active network on every call rather than caching it,
 * so they reflect the state at call time.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EventBus;

public class NetworkMonitor extends BroadcastReceiver {

    public interface ConnectionStatus {

    }

    class DefaultConnectionStatus implements ConnectionStatus {

    }

    public static enum NetworkType {
        NONE, MOBILE, WIFI, ETHERNET, BLUETOOTH, OTHER
    }

    /**
     * Only init assigns this, and only while it is null, so the first application context stays
     * for the life of the process.
     */
    private static Context appContext = null;

    private static NetworkMonitor instance = null;

    protected ConnectionStatus connectionStatus;

    protected NetworkMonitor() {
        appContext.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.connectionStatus = new DefaultConnectionStatus();
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    /**
     * Checks the type in the order ethernet, Wi-Fi, Bluetooth, mobile. For example, a connected
     * Wi-Fi network gives WIFI, while a null or disconnected info gives NONE.
     */
    private NetworkType resolveNetworkType(NetworkInfo info) {
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkType.ETHERNET;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                return NetworkType.BLUETOOTH;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.MOBILE;
            } else {
                return NetworkType.OTHER;
            }
        } else {
            return NetworkType.NONE;
        }
    }

    public static void init(Context applicationContext) {
        // Both steps are guarded by null checks, so repeated calls keep the first context and the
        // first instance.
        if (NetworkMonitor.appContext == null) {
            NetworkMonitor.appContext = applicationContext.getApplicationContext();
        }
        if (NetworkMonitor.instance == null) {
            NetworkMonitor.instance = new NetworkMonitor();
        }
    }

    /**
     * Returns the constant's name as text. A null type throws NullPointerException at the switch,
     * and the trailing return is there because Java needs a return after a switch even when it
     * covers every constant.
     */
    public static String typeName(NetworkType type) {
        switch (type) {
            case NONE:
                return "NONE";
            case MOBILE:
                return "MOBILE";
            case WIFI:
                return "WIFI";
            case ETHERNET:
                return "ETHERNET";
            case BLUETOOTH:
                return "BLUETOOTH";
            case OTHER:
                return "OTHER";
        }
        return "OTHER";
    }

    protected ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkType currentNetworkType() {
        return resolveNetworkType(getConnectivityManager().getActiveNetworkInfo());
    }

    public boolean isOnline() {
        NetworkType type = resolveNetworkType(getConnectivityManager().getActiveNetworkInfo());
        return type != NetworkType.NONE;
    }

    public boolean isNetworkAvailable() {
        NetworkType type = resolveNetworkType(getConnectivityManager().getActiveNetworkInfo());
        return type != NetworkType.NONE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                return;
            }
            NetworkInfo activeNetworkInfo = this.getConnectivityManager().getActiveNetworkInfo();
            // Posts when there is no active network, when it is connected, or when the broadcast
            // carries noConnectivity as true. An active network that is present but not connected,
            // without that extra, posts nothing.
            if (activeNetworkInfo == null || activeNetworkInfo.isConnected() || intent.getBooleanExtra("noConnectivity", false)) {
                final NetworkType currentNetworkType = this.currentNetworkType();
                EventBus.post("evNetworkMonitorStatusUpdate", currentNetworkType);
            }
        } catch (Throwable t) {
            // failures while reporting a connectivity change are ignored
        }
    }
}
