/*
 * Shows or removes the given root view; GONE rather than INVISIBLE frees the bar's space in the
 * layout while it is hidden.
 */
package com.obnomex.baseapp.view;

import android.view.View;

/** The bar under an online article shown full screen. */
public class ArticleBottomBar {
    private final View root;

    public ArticleBottomBar(View root) {
        this.root = root;
    }

    public void show() {
        root.setVisibility(View.VISIBLE);
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }
}
