/*
 * Writes an article list to a file in the app's cache, using a count followed by records; each
 * record can be read back with Article's DataInput constructor.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.util.Log;

import com.obnomex.p4p.App;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Hands large article sets to another activity through a file: the count, then each article. */
public class ArticleFileStore {

    private static final ArticleFileStore instance = new ArticleFileStore();

    public static ArticleFileStore getInstance() {
        return instance;
    }

    /** The written file in the app's cache; null when it cannot be written. */
    public File writeArticles(List<Article> articles, String name) {
        // FileOutputStream truncates an existing file of the same name.
        File file = new File(App.get().getCacheDir(), name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(articles.size());
            for (Article a : articles) {
                a.writeTo(out);
            }
            return file;
        } catch (Exception e) {
            Log.w("ArticleFileStore", "articles not written", e);
            return null;
        }
    }
}
