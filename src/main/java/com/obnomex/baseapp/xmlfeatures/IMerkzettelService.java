/*
 * Binds callers to the saved-articles service. The Stub registers itself under DESCRIPTOR when it
 * is built, and asInterface uses that registration to return the stub itself inside its own
 * process, or a thin wrapper around a foreign binder. The interface has no calls beyond asBinder.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** The interface of the app's saved-articles ("Merkzettel") service, as its AIDL would generate it. */
public interface IMerkzettelService extends IInterface {

    abstract class Stub extends Binder implements IMerkzettelService {
        static final String DESCRIPTOR = "com.obnomex.baseapp.xmlfeatures.IMerkzettelService";

        public Stub() {
            // This registration is what makes queryLocalInterface in asInterface find the stub in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service in this process, or a proxy for the binder of another process. */
        public static IMerkzettelService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Outside the process, the result is a lambda whose asBinder returns the received
            // binder; there are no other calls to forward.
            return local instanceof IMerkzettelService ? (IMerkzettelService) local : () -> binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
