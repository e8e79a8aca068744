/*
 * Lists the complete downloads of DownloadStore's "brochure" context as Brochure objects. Copying
 * the store's HashMap into a TreeMap returns them by ascending id instead of hash order.
 */
package offline.brochure.sdk.core;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import widgets.document.viewer.offline.DownloadStore;

/** The brochures (product type 2) downloaded for offline reading, by id. */
public class BrochureManager {

    /**
     * Created eagerly and holding no state, so a Context is passed on each call.
     */
    private static final BrochureManager instance = new BrochureManager();

    public static BrochureManager getInstance() {
        return instance;
    }

    public List<Brochure> getBrochures(Context context) {
        List<Brochure> brochures = new ArrayList<>();
        for (Map.Entry<Integer, String> e : new TreeMap<>(DownloadStore.getDownloadedDocuments(context, "brochure")).entrySet()) {
            // The map's value is the folder path, turned back into a File for Brochure.
            brochures.add(new Brochure(e.getKey(), new File(e.getValue())));
        }
        return brochures;
    }
}
