/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.datasync.datamodel;

import de.seldelia.datasync.datamodel.metainfo.DatasyncResourceMetainfo;

import java.util.List;

/** one resource of a data sync task */
public class DatasyncResource {

	private final Long resourceId;
	private final DatasyncResourceValue resourceValue;
	private List<DatasyncResourceMetainfo> metainfos;

	public DatasyncResource(Long resourceId, DatasyncResourceValue resourceValue, List<DatasyncResourceMetainfo> metainfos) {
		this.resourceId = resourceId;
		this.resourceValue = resourceValue;
		this.metainfos = metainfos;
	}

	public Long getResourceId() {
		return resourceId;
	}

	public DatasyncResourceValue getResourceValue() {
		return resourceValue;
	}

	public List<DatasyncResourceMetainfo> getMetainfos() {
		return metainfos;
	}

	public void setMetainfos(List<DatasyncResourceMetainfo> metainfos) {
		this.metainfos = metainfos;
	}

	@Override
	public String toString() {
		return "DatasyncResource [resourceId=" + resourceId + "]";
	}
}
