/*
 * Process-wide mutable state in public static fields: a lock object, a reference count and an
 * executor.
 */
package X0;

import java.util.concurrent.ExecutorService;

public final class Pool {
    public static final Object lock = new Object();
    public static int refCount;
    public static ExecutorService executor;
}
