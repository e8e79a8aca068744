package com.obnomex.util.gui;

/** The same contract as ProgressController, under the name the test app uses. */
public interface ProgressIndicator extends ProgressController {
}
