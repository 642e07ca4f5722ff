/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.wwt.datamodel.use.user;

/** one whitelist slot of a falcom unit */
public class ACLWhitelistFalcom {

	private final long unitId;
	private final int whiteListId;
	private String useUserKeyId;
	private boolean onDevice;

	public ACLWhitelistFalcom(long unitId, int whiteListId, String useUserKeyId, boolean onDevice) {
		this.unitId = unitId;
		this.whiteListId = whiteListId;
		this.useUserKeyId = useUserKeyId;
		this.onDevice = onDevice;
	}

	public long getUnitId() {
		return unitId;
	}

	public int getWhiteListId() {
		return whiteListId;
	}

	public String getUseUserKeyId() {
		return useUserKeyId;
	}

	public void setUseUserKeyId(String useUserKeyId) {
		this.useUserKeyId = useUserKeyId;
	}

	public boolean isOnDevice() {
		return onDevice;
	}

	public void setOnDevice(boolean onDevice) {
		this.onDevice = onDevice;
	}

	@Override
	public String toString() {
		return "ACLWhitelistFalcom [unitId=" + unitId + ", whiteListId=" + whiteListId + ", useUserKeyId=" + useUserKeyId + ", onDevice=" + onDevice + "]";
	}
}
