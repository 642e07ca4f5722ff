/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.datasync.datamodel.metainfo;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;

/** a key and value stored with a data sync resource */
public class DatasyncResourceMetainfo {

	private final DatasyncMetainfoValue metainfoValue;
	private final Long resourceId;

	public DatasyncResourceMetainfo(DatasyncMetainfoValue metainfoValue, Long resourceId) {
		this.metainfoValue = metainfoValue;
		this.resourceId = resourceId;
	}

	public DatasyncMetainfoValue getMetainfoValue() {
		return metainfoValue;
	}
}
