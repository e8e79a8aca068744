/*
 * Wraps a single bookmarked flag, fixed in the constructor and read back through a getter;
 * toString prints through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1IsBookmarkedResponse {
    private boolean bookmarked;

    public C1IsBookmarkedResponse(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
