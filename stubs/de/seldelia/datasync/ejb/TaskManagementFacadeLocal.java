/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.datasync.ejb;

import de.seldelia.datasync.datamodel.DatasyncResource;

import java.util.List;

public interface TaskManagementFacadeLocal {

	/** @return the resources of the task, in order */
	List<DatasyncResource> getResourcesForTask(long taskId);

	/** stores the meta infos of the resource */
	void storeResource(DatasyncResource resource, boolean overwrite);
}
