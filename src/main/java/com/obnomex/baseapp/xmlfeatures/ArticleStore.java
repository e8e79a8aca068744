package com.obnomex.baseapp.xmlfeatures;

import java.io.File;

/** The folder where the app keeps article data; set once at start (BaseApp). */
public class ArticleStore {

    private static File directory;

    public static void init(String path) {
        directory = new File(path);
        directory.mkdirs();
    }

    public static File getDirectory() {
        return directory;
    }
}
