/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.unituser;

import de.seldelia.wwt.logic.app.unit.exception.UnitNotFoundException;

import java.util.Set;

public interface UnitUserLocal {

	/** @return the keys of the users permitted on the unit */
	Set<String> getUserKeys(long unitId, boolean all) throws UnitNotFoundException;
}
