/*
 * Both methods build the same folder layout under the app's files directory, so a folder returned
 * by getDocumentDir is the one getDownloadedDocuments scans. Only folders whose ContentStore state
 * is complete are listed, so partial downloads are left out.
 */
package widgets.document.viewer.offline;

import android.content.Context;

import com.obnomex.util.storage.content.ContentStore;

import java.io.File;
import java.util.HashMap;

/**
 * Documents downloaded for offline reading: one folder per storage context and identifier
 * (files/documents/&lt;contextId&gt;/&lt;id&gt;), complete once its marker is written (ContentStore).
 */
public class DownloadStore {

    public static File getDocumentDir(Context context, String contextId, int identifier) {
        return new File(context.getFilesDir(), "documents/" + contextId + "/" + identifier);
    }

    /** The complete downloads of the context: identifier -> folder. */
    public static HashMap<Integer, String> getDownloadedDocuments(Context context, String contextId) {
        HashMap<Integer, String> documents = new HashMap<>();
        // listFiles returns null when the context folder does not exist, and the loop condition
        // then yields an empty map.
        File[] dirs = new File(context.getFilesDir(), "documents/" + contextId).listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            if (new ContentStore(dirs[i]).getState() == ContentStore.STATE_COMPLETE) {
                // Folder names are parsed as ids; a non-numeric name throws NumberFormatException.
                documents.put(Integer.parseInt(dirs[i].getName()), dirs[i].getPath());
            }
        }
        return documents;
    }
}
