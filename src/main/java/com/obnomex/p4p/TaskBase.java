/*
 * Keeps a process-wide registry of every TaskBase ever constructed: the constructor adds the new
 * object under the list's lock, and getInstances hands out a copy of the registry.
 */
package com.obnomex.p4p;

import java.util.ArrayList;
import java.util.List;

/** A task of the app that registers itself when made, so the app can find it later. */
public class TaskBase {
    private static final List<TaskBase> instances = new ArrayList<>();

    public TaskBase() {
        synchronized (instances) {
            instances.add(this);
        }
    }

    public static List<TaskBase> getInstances() {
        synchronized (instances) {
            return new ArrayList<>(instances);
        }
    }
}
