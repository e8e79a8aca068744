/*
 * Hands every binding client the same stub, which is created with the service object and has no
 * calls of its own.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's local saved-articles ("Merkzettel") service that the reader's screens bind to. */
public class MerkzettelService extends Service {
    private final IMerkzettelService.Stub binder = new IMerkzettelService.Stub() {
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
