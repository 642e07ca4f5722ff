/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser;

import de.seldelia.wwt.datamodel.use.user.ACLWhitelistFalcom;

import java.util.List;

import javax.ejb.DuplicateKeyException;

public interface UseUserAdminFacadeLocal {

	/** @return the unit id, 0 if the unit already has that whitelist id */
	long insertACLWhiteList(long unitId, String key, int whiteListId, boolean onDevice);

	boolean updateACLWhiteList(ACLWhitelistFalcom whitelist) throws DuplicateKeyException;

	ACLWhitelistFalcom findACLWhiteListByKeyUnitIdAndOnDevice(long unitId, String key, boolean onDevice);

	/** @return lowest whitelist id first */
	List<ACLWhitelistFalcom> findACLWhitelistByUnitIdandOnDevice(long unitId, boolean onDevice);

	List<ACLWhitelistFalcom> findACLWhitelistByUnitId(long unitId);

	boolean findACLWhitelistDuplicate(long unitId, String key, boolean onDevice);

	int findMaxACLWhitelistId(long unitId);
}
