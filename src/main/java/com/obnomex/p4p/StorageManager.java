/*
 * init creates the singleton and applies a stored choice to ZipStorage, and getInstance returns
 * null until then. The move dialog lists getStorageLocations(false). On a pick, a background task
 * moves the current zip directory into "<location>/.zips", then points ZipStorage there and stores
 * the location. If the move throws an IOException, neither the zip directory nor the stored choice
 * changes.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.obnomex.p4p.storage.ZipStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The places the app can keep its issues: the device's storage and removable cards (the app's
 * external files dirs); the user's choice is kept in the app's prefs ("storageLocation") and holds
 * the app's zip directory (ZipStorage), where the issues are.
 */
public class StorageManager {
    private static StorageManager instance;

    private final Context context;

    private StorageManager(Context context) {
        this.context = context;
    }

    /** Called once at the start, after the app set its default zip directory: a stored choice replaces it. */
    public static synchronized void init(Context context) {
        // Holds the application context so that the singleton keeps no activity alive.
        instance = new StorageManager(context.getApplicationContext());
        String chosen = App.getPrefs().getString("storageLocation", null);
        if (chosen != null) {
            // The stored value is the location's root, and the zips live in its ".zips" subfolder,
            // the same as in showMoveStorageDialog.
            ZipStorage.setZipDir(new File(chosen, ".zips"));
        }
    }

    public static StorageManager getInstance() {
        return instance;
    }

    /** A place to store issues. */
    public static class StorageLocation {
        private final File path;

        StorageLocation(File path) {
            this.path = path;
        }

        public File getPath() {
            return path;
        }
    }

    /** The app's files dir, then each mounted external one (removableOnly: those only). */
    public StorageLocation[] getStorageLocations(boolean removableOnly) {
        List<StorageLocation> list = new ArrayList<>();
        if (!removableOnly) {
            list.add(new StorageLocation(context.getFilesDir()));
        }
        // getExternalFilesDirs gives null for an unmounted volume, and those entries are skipped.
        // Its first entry is the primary external storage, so removableOnly still includes that
        // one.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                list.add(new StorageLocation(dir));
            }
        }
        return list.toArray(new StorageLocation[0]);
    }

    /** Lets the user choose where the issues are kept; the stored ones move there, off the main thread. */
    public void showMoveStorageDialog(Activity activity) {
        final StorageLocation[] locations = getStorageLocations(false);
        String[] names = new String[locations.length];
        for (int i = 0; i < names.length; i++) {
            // Full paths in the same order as locations, so the clicked index picks from both
            // arrays.
            names[i] = locations[i].getPath().getAbsolutePath();
        }
        new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final File from = ZipStorage.getZipDir();
                final File to = new File(locations[which].getPath(), ".zips");
                final String chosen = locations[which].getPath().getAbsolutePath();
                // Picking the current location does nothing.
                if (to.equals(from)) {
                    return;
                }
                App.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            move(from, to);
                            // Switched only after the whole move succeeded, so ZipStorage points
                            // at the old directory while files move.
                            ZipStorage.setZipDir(to);
                            App.getPrefs().edit().putString("storageLocation", chosen).apply();
                        } catch (IOException e) {
                            Log.w("StorageManager", "moving the issues to " + to + " failed", e);
                        }
                    }
                });
            }
        }).show();
    }

    /** Moves a file or a folder, file by file; onto another volume (a card) by copying, then deleting. */
    private static void move(File from, File to) throws IOException {
        // Recurses depth first, creating each target folder before moving its contents.
        if (from.isDirectory()) {
            to.mkdirs();
            File[] files = from.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                move(files[i], new File(to, files[i].getName()));
            }
        } else if (!from.renameTo(to)) {
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                }
            }
        }
        // Runs after a rename or a copy. For a folder, it runs only after its contents are moved,
        // since delete removes only empty folders.
        from.delete();
    }
}
