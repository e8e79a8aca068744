/*
 * init() only creates the FeatureRegistry singleton, so getInstance() returns null until it has
 * run.
 */
package com.obnomex.baseapp.xmlfeatures;

/**
 * The app's optional e-paper features (the registry of FeatureRegistry); BaseApp starts it once.
 */
public class FeatureManager {

    public static void init() {
        FeatureRegistry.init();
    }
}
