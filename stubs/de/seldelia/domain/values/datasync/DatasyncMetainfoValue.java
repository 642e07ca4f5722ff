/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.domain.values.datasync;

public class DatasyncMetainfoValue {

	private String key;
	private String value;

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
