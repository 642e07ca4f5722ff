package de.seldelia.event.util.raw;

/**
 * a worker of a {@link WorkerPool}
 */
public interface Worker {

	/** starts the worker */
	void start();

	/** asks the worker to stop */
	void shutdown();
}
