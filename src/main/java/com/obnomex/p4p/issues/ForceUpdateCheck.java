/*
 * Reads the installed version code from the package manager and compares it with the backend's
 * UpdateInfo, either as one yes/no answer or as readable diagnostic lines.
 */
package com.obnomex.p4p.issues;

import android.content.pm.PackageInfo;

import com.obnomex.p4p.App;
import com.obnomex.p4p.SessionInfo;

import java.util.ArrayList;

/** Compares the installed app version with the versions the backend asks for. */
public final class ForceUpdateCheck {

    private ForceUpdateCheck() {
    }

    static PackageInfo installed() {
        try {
            return App.get().getPackageManager().getPackageInfo(App.get().getPackageName(), 0);
        } catch (Exception e) {
            // The package manager's checked exception is rethrown unchecked, so callers need no
            // try block.
            throw new IllegalStateException(e);
        }
    }

    /** True when the installed version is below the backend's minimum. */
    public static boolean isUpdateRequired(SessionInfo.UpdateInfo info) {
        // No info means no update is required; e.g. installed 850 against minimum 900 gives true.
        return info != null && installed().getLongVersionCode() < info.minVersionCode;
    }

    /** One line per check, e.g. "minimum version 900: update required". */
    public static ArrayList<String> test(SessionInfo.UpdateInfo info) {
        ArrayList<String> lines = new ArrayList<>();
        PackageInfo pi = installed();
        long code = pi.getLongVersionCode();
        lines.add("installed version " + pi.versionName + " (" + code + ")");
        if (info == null) {
            lines.add("no update info from the backend");
            return lines;
        }
        // e.g. installed 950 with minimum 900 and latest 1000 reports "ok" here and "update
        // available" on the next line.
        lines.add("minimum version " + info.minVersionCode + ": " + (code < info.minVersionCode ? "update required" : "ok"));
        lines.add("latest version " + info.latestVersionCode + ": " + (code < info.latestVersionCode ? "update available" : "up to date"));
        lines.add("update link: " + (info.url != null ? info.url : "none"));
        return lines;
    }
}
