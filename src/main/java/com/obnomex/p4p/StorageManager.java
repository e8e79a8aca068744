package com.obnomex.p4p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The places the app can keep its issues: the device's storage and removable cards (the app's
 * external files dirs); the user's choice is kept in the app's prefs ("storageLocation").
 */
public class StorageManager {
    private static StorageManager instance;

    private final Context context;

    private StorageManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new StorageManager(context.getApplicationContext());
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
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                list.add(new StorageLocation(dir));
            }
        }
        return list.toArray(new StorageLocation[0]);
    }

    /** Lets the user choose where new issues go. */
    public void showMoveStorageDialog(Activity activity) {
        final StorageLocation[] locations = getStorageLocations(false);
        String[] names = new String[locations.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = locations[i].getPath().getAbsolutePath();
        }
        new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getPrefs().edit().putString("storageLocation", locations[which].getPath().getAbsolutePath()).apply();
            }
        }).show();
    }
}
