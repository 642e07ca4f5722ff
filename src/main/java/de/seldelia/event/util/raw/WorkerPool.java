package de.seldelia.event.util.raw;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * starts and stops a fixed number of {@link Worker}s
 */
public abstract class WorkerPool {

	private final Log log;

	/** number of workers to start */
	private int poolSize;

	/** the running workers */
	private final List<Worker> workers = new ArrayList<Worker>();

	public WorkerPool(Log log) {
		this.log = log;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	/** @return a new, not yet started worker */
	protected abstract Worker createWorker();

	/** creates and starts the workers */
	public synchronized void start() {
		// poolSize stays 0 until it is set, so start without setPoolSize starts no workers.
		for(int i = 0; i < poolSize; i++) {
			Worker worker = createWorker();
			workers.add(worker);
			worker.start();
		}
		log.info("started " + workers.size() + " workers");
	}

	/** shuts the workers down and forgets them */
	public synchronized void stop() {
		for(Worker worker : workers) {
			worker.shutdown();
		}
		log.info("stopped " + workers.size() + " workers");
		// shutdown only asks the workers to stop, so the count drops to 0 while workers may still
		// be finishing their current connection.
		workers.clear();
	}

	/** @return the number of running workers */
	public synchronized int getWorkerCount() {
		return workers.size();
	}
}
