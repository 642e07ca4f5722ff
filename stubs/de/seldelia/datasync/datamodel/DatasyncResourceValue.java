/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.datasync.datamodel;

/** the content of a data sync resource */
public class DatasyncResourceValue {

	private final byte[] resource;

	public DatasyncResourceValue(byte[] resource) {
		this.resource = resource;
	}

	public byte[] getResource() {
		return resource;
	}
}
