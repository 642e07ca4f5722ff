/*
 * Answers GET requests with one plain-text line giving how many workers the given pool currently
 * holds, which is zero before the pool is started and again after it is stopped.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.raw.WorkerPool;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * status page of an endpoint: <code>workers: N</code>
 */
public abstract class AbstractEndpointStatus extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final WorkerPool workerPool;

	protected AbstractEndpointStatus(WorkerPool workerPool) {
		this.workerPool = workerPool;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		// After start with a pool size of 3, this writes "workers: 3"; the count is read under the
		// pool's lock.
		response.getWriter().println("workers: " + workerPool.getWorkerCount());
	}
}
