package com.obnomex.baseapp.connector;

import com.obnomex.p4p.TaskBase;

/** The app's cache of restored purchases; registers itself as a task (BaseApp.getRestoreCache). */
public class RestoreCache extends TaskBase {
}
