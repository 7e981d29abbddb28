/*
 * STAND-IN for the MultiLevelLock interface of commons-transaction 1.0.x, which Slide 2.1 was built
 * against and which no registry serves: Slide calls release(Object) returning void, while the
 * served commons-transaction 1.1 declares it returning boolean. This interface takes the place of
 * the 1.1 one (it is found first on the class path) and hands release on to the lock's own
 * release of 1.1, which does the work. Everything else stays commons-transaction 1.1.
 */
package org.apache.commons.transaction.locking;

import java.lang.reflect.Method;

public interface MultiLevelLock {

    boolean acquire(Object ownerId, int targetLockLevel, boolean wait, boolean reentrant, long timeoutMSecs)
        throws InterruptedException;

    int getLockLevel(Object ownerId);

    /** Releases the owner's lock through the release(Object) of the lock class. */
    default void release(Object ownerId) {
        for (Class type = getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method release = type.getDeclaredMethod("release", Object.class);
                release.setAccessible(true);
                release.invoke(this, ownerId);
                return;
            } catch (NoSuchMethodException e) {
                // declared further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
