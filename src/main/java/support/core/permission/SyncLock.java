/*
 * Hands out one shared monitor object. The private constructor prevents instances, and every
 * caller receives the same object.
 */
package support.core.permission;

/** The lock that permission requests and their results synchronize on. */
public final class SyncLock {

    private static final Object lock = new Object();

    private SyncLock() {
    }

    public static Object get() {
        return lock;
    }
}
