/*
 * A two-method contract for showing and hiding a progress indicator.
 */
package com.obnomex.util.gui;

/** Shows and hides a blocking progress indicator. */
public interface ProgressController {
    void showProgress();

    void hideProgress();
}
