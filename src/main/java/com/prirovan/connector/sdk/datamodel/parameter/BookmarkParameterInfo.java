/*
 * Wraps a bookmark's content string, set once in the constructor; toString prints it through
 * ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class BookmarkParameterInfo {
    private String content;

    public BookmarkParameterInfo(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
