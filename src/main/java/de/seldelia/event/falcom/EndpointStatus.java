/*
 * Endpoint status that hands a statically set worker pool to its base class.
 */
package de.seldelia.event.falcom;

import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.tcp.AbstractEndpointStatus;

public class EndpointStatus extends AbstractEndpointStatus {

    private static WorkerPool workerPool;

    public static void setWorkerPool(WorkerPool pool) {
        workerPool = pool;
    }

    public EndpointStatus() {
        // Passes null until setWorkerPool has been called.
        super(workerPool);
    }
}
