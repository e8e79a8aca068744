/*
 * Holds one eagerly created instance behind a private constructor, so getInstance returns the same
 * object on every call and no other instance can be made.
 */
package support.core.activity;

/** The process-wide registry that activity results pass through; it always exists. */
public final class ActivityRegistry {

    private static final ActivityRegistry instance = new ActivityRegistry();

    private ActivityRegistry() {
    }

    public static ActivityRegistry getInstance() {
        return instance;
    }
}
