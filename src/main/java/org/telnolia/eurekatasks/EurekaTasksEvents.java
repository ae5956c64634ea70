/*
 * Keeps a process-wide set of callbacks and runs each one whenever changed or reviewed is called,
 * logging and skipping any callback that throws a RuntimeException. subscribe returns a handle
 * whose close removes that callback.
 */
package org.telnolia.eurekatasks;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;

import org.compiere.util.CLogger;

/**
 * Notifies subscribed views when Eureka Tasks data changes.
 *
 * <p>
 * The subscription is cancelable through the returned {@link AutoCloseable}.
 * </p>
 */
public final class EurekaTasksEvents {

    private static final CLogger log = CLogger.getCLogger(EurekaTasksEvents.class);
    /**
     * Iteration works on a snapshot, so callbacks may subscribe or close while changed runs;
     * adding the same callback twice keeps only one entry.
     */
    private static final Set<Runnable> subscribers = new CopyOnWriteArraySet<>();

    private EurekaTasksEvents() {
    }

    public static AutoCloseable subscribe(Runnable callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Falta el destinatario del aviso.");
        }
        subscribers.add(callback);
        return () -> subscribers.remove(callback);
    }

    public static void changed(int ticketId) {
        for (Runnable callback : subscribers) {
            try {
                callback.run();
            } catch (RuntimeException failure) {
                log.log(Level.WARNING, "No fue posible actualizar una vista de soporte.", failure);
            }
        }
    }

    public static void reviewed() {
        changed(0);
    }
}
