package de.seldelia.event.falcom;

import de.seldelia.event.falcom.model.FalcomEvent;
import de.seldelia.event.falcom.util.FalcomUtil;
import de.seldelia.event.falcom.util.FalcomUtil.DBAction;
import de.seldelia.event.util.RawEventResponse;
import de.seldelia.wwt.datamodel.unit.model.UnitModel;
import de.seldelia.wwt.datamodel.use.user.ACLWhitelistFalcom;
import de.seldelia.wwt.logic.app.unit.exception.UnitNotFoundException;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.UseUserAdminFacadeLocal;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.unituser.UnitUserLocal;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitPropertyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a central part of ACL Update It contain mapping logic to find
 * out the addList to be added to the Device and removeList to be removed from
 * the device
 */
public class FalcomACLUpdateUtil {

    public static final Log log = LogFactory.getLog(FalcomACLUpdateUtil.class);
    private FalcomUtil.UpdateStatus currentStatus = FalcomUtil.UpdateStatus.READY;

    private final FalcomCommandSender commandSender;
    private final EFMMonitoringFacadeLocal efmMonitoringFacade;

    private List<Long> unitIds;
    private String identification;
    private String IMEI;
    private long unitId;
    private UnitUserLocal unitUser;
    private UnitFacadeLocal unitFacade;
    private UseUserAdminFacadeLocal useUserAdminFacade;

    private List<String> aclFromUnitPermission = new ArrayList<String>();
    private List<String> userkeysfromCache = new ArrayList<String>();
    private Map<String, List<String>> map = new HashMap<String, List<String>>();

    private List<String> addList = new ArrayList<String>();
    private List<String> removeList = new ArrayList<String>();

    private boolean clearSend = false;

    private UnitModel aclUnitModel;
    private ACLCommandAttribute aclCommandAttribute;
    UpdateObject pendingUpdateObject;

    public FalcomACLUpdateUtil(FalcomCommandSender commandSender, EFMMonitoringFacadeLocal efmMonitoringFacade,
            UnitUserLocal unitUser, UnitFacadeLocal unitFacade, UseUserAdminFacadeLocal useUserAdmin) {

        this.commandSender = commandSender;
        this.efmMonitoringFacade = efmMonitoringFacade;
        this.unitUser = unitUser;
        this.unitFacade = unitFacade;
        this.useUserAdminFacade = useUserAdmin;

    }

    /**
     * Initiates the ACL update for the unit of the given response: computes the
     * keys to add and remove and sends the first command.
     */
    public void announceUpdate(byte[] payload, RawEventResponse rawEventResponse) {

        // Get the unit of the response
        unitIds = rawEventResponse.getUnitIds();
        // With no unit ids there is no unit to update.
        if (unitIds.size() > 0) {
            unitId = unitIds.get(0);
        } else {
            return;
        }
        aclUnitModel = unitFacade.getUnitModel(unitId);
        aclFromUnitPermission.clear();
        userkeysfromCache.clear();

        if (!getAllPermissions(aclFromUnitPermission, userkeysfromCache, unitId)) {
            return;
        }

        log.debug(getIMEIManaged() + "ACL from UnitPermission " + aclFromUnitPermission.size() + " and "
                + "ACL form Cache " + userkeysfromCache.size());

        // An empty cache means the device holds no known keys, so every permitted key is queued
        // for adding after a clear.
        if (userkeysfromCache.isEmpty()) { // meaning unit ACL has been
            // cleared
            addList.addAll(aclFromUnitPermission);
            log.debug("Unit Permission Cache is empty, Clear all permission to unit");
            log.debug("is Clear command already sent? " + clearSend);

            // The clear command is sent only once per instance; the return leaves the update
            // waiting for the Clear response, which triggers sendNextCommand.
            if (!clearSend) {
                currentStatus = FalcomUtil.UpdateStatus.IN_PROGRESS;
                try {
                    handleClearACL();
                } catch (IOException e) {
                    e.printStackTrace();
                    addList.clear();
                    currentStatus = FalcomUtil.UpdateStatus.READY;
                }
                return;
            }
        } else {
            // The map is expected to hold both "add" and "remove" lists when it is non-empty.
            map.clear();
            FalcomUtil.fillPermissionMap(map, aclFromUnitPermission, userkeysfromCache);

            if (!map.isEmpty()) {
                // Lists are appended, not replaced, so entries left from an earlier announcement
                // are still sent.
                addList.addAll(map.get("add"));
                removeList.addAll(map.get("remove"));
            }

            log.info("Remove List size : " + removeList.size());
            log.info("Add  List size : " + addList.size());

        }
        // Status is set to IN_PROGRESS before the first command, so that sendNextCommand can set
        // READY when it finds nothing to send.
        currentStatus = FalcomUtil.UpdateStatus.IN_PROGRESS;
        sendNextCommand();
    }

    /**
     * Update Permission Table -Read Command Attribute for Update
     *
     * @param falcomEvent
     */
    public void updatePermissionTable(FalcomEvent falcomEvent) {

        if (aclCommandAttribute != null)
            log.debug("Acl Command Attribute is " + aclCommandAttribute.toString());
        else
            log.debug("Acl Command Attribute is null");
        if (pendingUpdateObject != null) {
            log.debug("Pending Update Object " + pendingUpdateObject.toString());
        } else
            log.debug("Pending Update Object is null");

        // A response without a pending command, e.g. a repeated one, is ignored.
        if (aclCommandAttribute == null)
            return;
        DBAction action = aclCommandAttribute.getDbAction();
        switch (action) {

        case ADD: {
            log.debug("add acl permission called ");

            long returnedunitId = useUserAdminFacade.insertACLWhiteList(unitId, aclCommandAttribute.getUserKey(),
                    aclCommandAttribute.getId(), true);
            // Only a non-zero return advances to the next command; otherwise the attribute stays
            // pending and no further command is sent.
            if (returnedunitId != 0) { // Meaning ACL is send successfully
                // update the cache.

                try {
                    Long id = unitFacade.insertUnitPermissionCacheSingle(unitId, aclCommandAttribute.getUserKey());
                    log.info("Stored key for unitId: " + id);
                } catch (CreateException e) {
                    e.printStackTrace();
                } catch (UnitPropertyException e) {
                    e.printStackTrace();
                }

                aclCommandAttribute = null;
                sendNextCommand();
            }

            break;
        }
        case UPDATE: {
            ACLWhitelistFalcom temp;

            log.debug("Update acl permission called");
            // Reuses the whitelist slot that was off the device, marking it on the device with the
            // new key.
            if (pendingUpdateObject != null) {

                temp = pendingUpdateObject.getAclFalcom();
                temp.setOnDevice(true);
                temp.setUseUserKeyId(aclCommandAttribute.getUserKey());

                boolean updatestatus = false;
                try {
                    updatestatus = useUserAdminFacade.updateACLWhiteList(temp);
                    long id = unitFacade.insertUnitPermissionCacheSingle(unitId, aclCommandAttribute.getUserKey());
                    log.info("Unit Permission cache updated with key " + aclCommandAttribute.getUserKey()
                            + "for unitId: " + id);

                } catch (DuplicateKeyException e) {
                    log.error(e);
                } catch (CreateException e) {
                    e.printStackTrace();
                } catch (UnitPropertyException e) {
                    e.printStackTrace();
                }
                log.warn("Update status for add action, one key  " + updatestatus);
                log.warn("Updated aclwhitelist for unitId: " + unitId + "keyId: " + aclCommandAttribute.getUserKey()
                        + "whitelistId" + temp.getWhiteListId());

                aclCommandAttribute = null;
                pendingUpdateObject = null;
                sendNextCommand();
            }

            break;
        }

        case REMOVE: {
            // The pending slot stays in the table but is flagged off the device, so a later ADD
            // can reuse it.
            if (pendingUpdateObject != null) {
                ACLWhitelistFalcom pendingRemove = pendingUpdateObject.getAclFalcom();
                if (pendingRemove != null) {
                    pendingRemove.setOnDevice(false);
                    boolean updatestatus = false;

                    try {
                        updatestatus = useUserAdminFacade.updateACLWhiteList(pendingRemove);
                    } catch (DuplicateKeyException e) {
                        log.error(e);
                    }
                    log.debug("Update status for remove action, one key" + updatestatus);
                    log.debug("removed aclwhitelist for unitId: " + unitId + "keyId: "
                            + aclCommandAttribute.getUserKey() + "whitelistId" + pendingRemove.getWhiteListId());

                    boolean deleteSuccess;
                    // The key is read before aclCommandAttribute is cleared below.
                    deleteSuccess = unitFacade.deleteLastUnitPermissionCacheWithKey(unitId,
                            aclCommandAttribute.getUserKey());

                    log.info("Delete old cache:  " + deleteSuccess);
                    aclCommandAttribute = null;
                    pendingUpdateObject = null;
                    sendNextCommand();

                }
            }
            break;
        }
        default: {
            break;
        }

        }
    }

    /**
     * Sends the next pending RMV or ADD command; when both lists are empty the
     * unit's user refresh flag is reset.
     */
    public void sendNextCommand() {

        log.debug("send Next Command called");
        // Removals always run before additions, one command per device response.
        if (!removeList.isEmpty()) {
            log.debug("remove list not empty");
            ACLWhitelistFalcom permissionToRemove = useUserAdminFacade.findACLWhiteListByKeyUnitIdAndOnDevice(unitId,
                    removeList.get(0), true);
            // If no on-device entry exists for the key there is no slot to overwrite, so the key
            // is dropped and the next one is taken.
            if (permissionToRemove != null) {
                sendCommand(removeList.remove(0), "RMV", true, permissionToRemove.getWhiteListId(), DBAction.REMOVE);
                addPendingUpdateObject(permissionToRemove);
            } else {
                removeList.remove(0);
                sendNextCommand();
            }
        } else if (!addList.isEmpty()) {
            log.debug("add list not empty");
            List<ACLWhitelistFalcom> emptywhitelists = useUserAdminFacade.findACLWhitelistByUnitIdandOnDevice(unitId,
                    false);

            // Free slots (off the device) are reused first, keeping whitelist ids low.
            if (!emptywhitelists.isEmpty()) {
                log.debug("Check Point 1");
                ACLWhitelistFalcom aclObject = emptywhitelists.remove(0);
                sendCommand(addList.remove(0), "ADD", true, aclObject.getWhiteListId(), DBAction.UPDATE);
                addPendingUpdateObject(aclObject);
            } else {

                List<ACLWhitelistFalcom> anyAcl = useUserAdminFacade.findACLWhitelistByUnitId(unitId);
                if (!anyAcl.isEmpty()) { // meaning some acl with white list id
                    // has been already added
                    log.debug("Check Point 2");
                    // no whitelist entry with OnDevice=true for this key and unit
                    // exists yet, so the ADD command is sent for the key
                    if (!useUserAdminFacade.findACLWhitelistDuplicate(unitId, addList.get(0), true)) {
                        log.debug("Check Point 3");
                        // generate next possible highes whitelistid
                        int maxWhitelistIdOnDevice = useUserAdminFacade.findMaxACLWhitelistId(unitId);
                        // Example: with a highest id of 4 on the unit the new key goes to slot 5.
                        int whiteList_id = maxWhitelistIdOnDevice + 1;
                        sendCommand(addList.remove(0), "ADD", true, whiteList_id, DBAction.ADD);

                    } else {
                        log.debug("Duplicate record found not sending command");
                        addList.remove(0);
                        sendNextCommand();
                    }

                } else {
                    log.debug("Check Point 4");
                    // A unit with no whitelist rows starts numbering at slot 0.
                    sendCommand(addList.remove(0), "ADD", true, 0, DBAction.ADD);
                }
            }
        } else {
            log.debug("both add list and remove list are empyt with ADD " + addList.size() + "RMV "
                    + removeList.size() + " Resetting user Refresh");
            // Reached only when both lists are drained; marks the unit's users as refreshed.
            updateUnitUserRefresh();

            currentStatus = FalcomUtil.UpdateStatus.READY;

        }

    }

    /**
     * Handles the device's response to a sent whitelist command.
     *
     * @param falcomEvent
     */
    public void handleCommandResponse(FalcomEvent falcomEvent) {
        setIMEI(falcomEvent.getDeviceId());
        setUnitId(IMEI);

        // The unit is resolved from the device id of the response because the response may arrive
        // in a different context than the announcement.
        unitIds = unitFacade.findByIMEI(IMEI);
        if (unitIds.size() > 0) {
            unitId = unitIds.get(0);
        }
        aclUnitModel = unitFacade.getUnitModel(unitId);

        String data = falcomEvent.getData();

        // Set responses advance through the permission table; a Clear response starts sending the
        // queued keys.
        if (data.contains("SYS.WhiteList.Set")) {
            updatePermissionTable(falcomEvent);
        } else if (data.contains("SYS.WhiteList.Clear")) {
            sendNextCommand();
        } else {

            handleError(falcomEvent);
        }

    }

    /**
     * Responses other than Set or Clear are only logged.
     *
     * @param falcomEvent
     */
    private void handleError(FalcomEvent falcomEvent) {

        log.debug("handle error");

    }

    public boolean isUpdateInProgress() {

        if (currentStatus == FalcomUtil.UpdateStatus.IN_PROGRESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects the user keys permitted for the unit and the keys cached for it,
     * both lower-cased and trimmed.
     *
     * @param aclFromUnitPermission
     * @param userkeysfromCache
     * @param targetUnitId
     * @return false if the unit is not found
     */
    private boolean getAllPermissions(List<String> aclFromUnitPermission, List<String> userkeysfromCache,
            long targetUnitId) {
        log.info("Unit id is :" + targetUnitId);
        Set<String> temp;
        try {
            temp = unitUser.getUserKeys(targetUnitId, false);

            for (String tempPermission : temp) {
                // Keys are lower-cased and trimmed so they compare equal to the cache keys.
                this.aclFromUnitPermission.add(tempPermission.toLowerCase().trim());
            }
        } catch (UnitNotFoundException ex) {
            // On an unknown unit the cache is not read and the caller sends nothing.
            log.error("runs into", ex);
            return false;
        }

        log.info("unit Id" + targetUnitId + " size of unitpermission:" + aclFromUnitPermission.size());
        // find keys from cache
        Set<String> tmpUseKeyCache = unitFacade.findUnitPermissionCacheByUnitID(targetUnitId);
        log.debug("Unit Permission  cache Size " + tmpUseKeyCache.size());
        for (String t : tmpUseKeyCache) {
            userkeysfromCache.add(t.toLowerCase().trim());
        }
        return true;
    }

    public void addPendingUpdateObject(ACLWhitelistFalcom obj) {
        // Only one update object is pending at a time; a new command replaces the previous one.
        pendingUpdateObject = new UpdateObject(obj, "P");

        log.debug("Pending Falcom Update object " + pendingUpdateObject.toString());

    }

    /**
     *
     * @param hwsn
     */
    public void setUnitId(String hwsn) {
        // Looks up the unit ids for the given IMEI.
        unitIds = unitFacade.findByIMEI(hwsn);

    }

    public void setIMEI(String imei) {
        IMEI = imei;
    }

    public String getIMEI() {
        return IMEI;
    }

    public String getIMEIManaged() {
        return "( " + IMEI + ") : ";
    }

    protected class ACLCommandAttribute {
        private int id;
        private String command;
        private String status;
        private String action;
        private String userKey;
        private DBAction dbAction;

        public ACLCommandAttribute(int id, String command, String status, String action, DBAction dbAction,
                String userKey) {
            super();
            this.id = id;
            this.command = command;
            this.status = status;
            this.action = action;
            this.dbAction = dbAction;
            this.userKey = userKey;

        }

        public int getId() {
            return id;
        }

        public String getCommand() {
            return command;
        }

        public String getStatus() {
            return status;
        }

        public String getAction() {
            return action;
        }

        public DBAction getDbAction() {
            return dbAction;
        }

        public String getUserKey() {
            return userKey;
        }

        @Override
        public String toString() {
            return "ACLCommandAttribute [id=" + id + ", command=" + command + ", status=" + status + ", action="
                    + action + ", userKey=" + userKey + ", dbAction=" + dbAction + "]";
        }

    }

    private final class UpdateObject {

        ACLWhitelistFalcom aclFalcom;
        String status;

        public UpdateObject(ACLWhitelistFalcom aclFalcom, String status) {
            super();
            this.aclFalcom = aclFalcom;
            this.status = status;
        }

        public ACLWhitelistFalcom getAclFalcom() {
            return aclFalcom;
        }

        public String getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "UpdateObject [aclFalcom=" + aclFalcom + ", status=" + status + "]";
        }

    }

    /**
     * sends a CLEAR (PFAL,SYS.WhiteList.Clear) command for ACL, after this command,
     * command is executed, the entire ACL is removed from the Device. Unit Users
     * must be added (PFAL,SYS.WhiteList.Set).
     *
     * @throws IOException
     *             if the command cannot be sent
     */
    public void handleClearACL() throws IOException {

        log.debug(getIMEIManaged() + "Cleared white list");
        String command = "$PFAL,Sys.WhiteList.Clear";
        commandSender.sendCommand(command, "CLEAR");
        // Set the ACLWhiteListFalcom onDevice as false for every unit permission
        List<ACLWhitelistFalcom> permissionsToRemove = useUserAdminFacade
                .findACLWhitelistByUnitIdandOnDevice(unitId, true);
        log.debug("permission currently on device to be removed : " + permissionsToRemove.size());
        // Every on-device entry is flagged off because the clear wipes the whole whitelist at
        // once.
        for (ACLWhitelistFalcom unitPermission : permissionsToRemove) {
            unitPermission.setOnDevice(false);
            try {
                useUserAdminFacade.updateACLWhiteList(unitPermission);
            } catch (DuplicateKeyException e) {
                e.printStackTrace();
            }
        }
        log.debug(getIMEIManaged() + "Clearing unit permission on device successful");
        clearSend = true;

        // With nothing to add the update is finished immediately and the refresh flag is reset.
        if (this.addList.isEmpty()) {
            updateUnitUserRefresh();

            currentStatus = FalcomUtil.UpdateStatus.READY;
            log.debug("No remaining unit Permission found for the Unit " + unitId + " set ACL Update to false");
        }
    }

    /**
     * Sends an ADD or remove whitelist command to the device and remembers it as
     * the pending command.
     *
     * @param useUserkey
     * @param action
     * @param addPending
     * @param whiteListId
     * @param dbAction
     */
    public void sendCommand(String useUserkey, String action, boolean addPending, int whiteListId, DBAction dbAction) {
        try {
            if (addPending) {
                String command;
                if (action.equals("ADD")) { // Command for ADD or DROP user
                    // Properties
                    command = "$PFAL,Sys.WhiteList.Set" + whiteListId + "=\"" + useUserkey.toLowerCase() + "\"";
                    commandSender.sendCommand(command, "ADD");
                } else {
                    // A removal overwrites the slot with the placeholder key "0000" instead of
                    // deleting it.
                    command = "$PFAL,Sys.WhiteList.Set" + whiteListId + "=\"0000\"";
                    commandSender.sendCommand(command, "REMOVE");
                }
                // The command is recorded as pending so the device response can be matched to its
                // DB action.
                aclCommandAttribute = new ACLCommandAttribute(whiteListId, command, "pending", action, dbAction,
                        useUserkey.toLowerCase());
                log.debug(getIMEIManaged() + "Pending command added  " + aclCommandAttribute.toString());

            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // The update is given up; the next announcement computes the lists anew.
            addList.clear();
            removeList.clear();
            currentStatus = FalcomUtil.UpdateStatus.READY;
        }

    }

    public void updateUnitUserRefresh() {

        log.info(getIMEIManaged() + "all acl are pushed to the client device now setting aclUpdate required to false");

        // aclUnitModel must have been loaded by announceUpdate or handleCommandResponse first.
        aclUnitModel.setUnitUserRefresh(false);
        unitFacade.updateUnitModel(aclUnitModel);
        log.info(getIMEIManaged() + "aclUpdate required to false updated successfully");

    }
}
