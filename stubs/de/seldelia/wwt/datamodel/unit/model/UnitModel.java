/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.wwt.datamodel.unit.model;

public class UnitModel {

	private final long unitId;
	private boolean unitUserRefresh;

	public UnitModel(long unitId, boolean unitUserRefresh) {
		this.unitId = unitId;
		this.unitUserRefresh = unitUserRefresh;
	}

	public long getUnitId() {
		return unitId;
	}

	/** @return whether the user keys of the unit must be sent to it */
	public boolean isUnitUserRefresh() {
		return unitUserRefresh;
	}

	public void setUnitUserRefresh(boolean unitUserRefresh) {
		this.unitUserRefresh = unitUserRefresh;
	}
}
