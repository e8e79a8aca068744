package com.obnomex.baseapp.connector;

/** The framework's default restore cache, which BaseApp.getRestoreCache passes over. */
public class DefaultRestoreCache extends RestoreCache {
}
