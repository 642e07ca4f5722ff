/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.wwt.logic.ejb.general.unit.facade;

import de.seldelia.wwt.datamodel.unit.model.UnitModel;

import java.util.List;
import java.util.Set;

import javax.ejb.CreateException;

public interface UnitFacadeLocal {

	List<Long> findByIMEI(String imei);

	UnitModel getUnitModel(long unitId);

	void updateUnitModel(UnitModel unitModel);

	/** @return the user keys cached as being on the unit */
	Set<String> findUnitPermissionCacheByUnitID(long unitId);

	Long insertUnitPermissionCacheSingle(long unitId, String key) throws CreateException, UnitPropertyException;

	/** deletes the last cache entry of the key */
	boolean deleteLastUnitPermissionCacheWithKey(long unitId, String key);
}
