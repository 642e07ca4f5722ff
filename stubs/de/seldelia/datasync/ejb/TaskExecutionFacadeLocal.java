/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.datasync.ejb;

import de.seldelia.datasync.exception.TaskException;

public interface TaskExecutionFacadeLocal {

	/** marks the task finished with the given result */
	void finishTask(long taskId, String result) throws TaskException;
}
