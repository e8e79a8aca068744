/*
 * init() only creates the folder along with any missing parents; nothing else is kept.
 */
package com.obnomex.baseapp.xmlfeatures;

import java.io.File;

/** The folder where the app keeps article data; set once at start (BaseApp). */
public class ArticleStore {

    public static void init(String path) {
        new File(path).mkdirs();
    }
}
