/*
 * Pairs a bookmark id with its content string; both stay null unless filled from outside this
 * class.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1GetBookmarksResponse {
    private String bookmark_id;
    private String content;

    public String getBookmark_id() {
        return bookmark_id;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
