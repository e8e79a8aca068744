/*
 * Main activity that, after the base setup, tells the app its main activity was created.
 */
package com.obnomex.p4p;

import android.os.Bundle;

public class P4PMainActivity extends P4PActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get().onMainActivityCreated();
    }

}
