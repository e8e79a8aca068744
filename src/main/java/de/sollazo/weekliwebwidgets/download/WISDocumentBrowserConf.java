/*
 * Carries the offline flag between components as a Parcelable.
 */
package de.sollazo.weekliwebwidgets.download;

import android.os.Parcel;
import android.os.Parcelable;

/** How the brochure viewer shows a document; offline mode = a downloaded copy is used when there is one. */
public class WISDocumentBrowserConf implements Parcelable {

    protected final boolean offlineMode;

    public WISDocumentBrowserConf(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes into the parcel as an int, 1 for true and 0 for false; createFromParcel
        // reads it back the same way.
        dest.writeInt(offlineMode ? 1 : 0);
    }

    public static final Creator<WISDocumentBrowserConf> CREATOR = new Creator<WISDocumentBrowserConf>() {
        @Override
        public WISDocumentBrowserConf createFromParcel(Parcel in) {
            return new WISDocumentBrowserConf(in.readInt() == 1);
        }

        @Override
        public WISDocumentBrowserConf[] newArray(int size) {
            // Parcel uses this to build typed arrays of this class.
            return new WISDocumentBrowserConf[size];
        }
    };
}
