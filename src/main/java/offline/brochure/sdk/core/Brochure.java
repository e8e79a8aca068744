/*
 * Wraps an id and a download folder. The title is read from document.json anew on every call, and
 * the cover is only a path that may not exist.
 */
package offline.brochure.sdk.core;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/** A downloaded brochure: its folder holds document.json (title, files), index.html, cover.png. */
public class Brochure {

    protected final int id;
    protected final File dir;

    public Brochure(int id, File dir) {
        this.id = id;
        this.dir = dir;
    }

    public int getId() {
        return id;
    }

    /** The title from document.json; "" when it cannot be read. */
    public String getTitle() {
        try {
            // A missing file, a read error or invalid JSON all end in the catch below.
            return new JSONObject(new String(Files.readAllBytes(new File(dir, "document.json").toPath()), "UTF-8")).optString("title");
        } catch (Exception e) {
            return "";
        }
    }

    public File getCoverFile() {
        // Builds the path only; the file's existence is not checked.
        return new File(dir, "cover.png");
    }
}
