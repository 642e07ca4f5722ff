package de.seldelia.event.falcom;

import de.seldelia.datasync.datamodel.DatasyncResource;
import de.seldelia.datasync.datamodel.metainfo.DatasyncResourceMetainfo;
import de.seldelia.datasync.ejb.TaskExecutionFacadeLocal;
import de.seldelia.datasync.ejb.TaskManagementFacadeLocal;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.event.falcom.model.FalcomEvent;
import de.seldelia.event.falcom.util.FalcomUtil;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class that sends the resources of a software update task
 * to a Falcom device and keeps track of their status.
 */
public class FalcomUpdateUtil {
	
	
	private static final Log log = LogFactory.getLog(FalcomUpdateUtil.class);
	
	/** String Info identifying the receiving Software updates*/
	public static final String SOFTWARE_UPDATE_TASK_INFO  = "softwareUpdate";	
	/** String Identifier identifying the Software Update Task */
	public static final String SOFTWARE_UPDATE_TASK_IDENTIFIER = "REMOTE_UPDATE";
	
	/** Default Maximum Wait retry count for response */
	private final static int DEFAULT_MAX_COMMAND_RETRIES = 5;
	
	private final FalcomCommandSender commandSender; 
	
	
	// Identification String
	/** String identifying the receiving buffers */
	private String identification;
	/** List of unit ids which are provided by DataSynTask */
	private List<Long> unitIds;
	
	/** IMEI  managed by this handler to identify it */
	private String IMEI = null;
		
	/** Last unacknowledged command */
	private byte[] pendingCommand;
	/** Last Pending Resource that is left for the execution */
	private PendingResource pendingResource = null;
	
	/** List of All the Resources related to a particular DataSyncTask */
	private List<DatasyncResource> dataSyncResourceToSend = new ArrayList<>();
	
	/** Update Status of Current FalcomUpdateUtil */
	private FalcomUtil.UpdateStatus currentStatus;

	// facades to be used
	private final EFMMonitoringFacadeLocal efmMonitoringFacade;
	private final TaskExecutionFacadeLocal executionFacade;
	private final TaskManagementFacadeLocal managementFacade;
	
	/** taskProperties to be dealing with this basic softwareUpdate using Props*/
	private Properties taskProperties = new Properties();
	
	
	
	public FalcomUpdateUtil(FalcomCommandSender commandSender, TaskExecutionFacadeLocal executionFacade, TaskManagementFacadeLocal managementFacade, EFMMonitoringFacadeLocal efmMonitoringFacade){
		
		this.commandSender = commandSender;
		
		// facades
		this.executionFacade = executionFacade;
		this.managementFacade = managementFacade;
		this.efmMonitoringFacade = efmMonitoringFacade;

		// make update Status Ready to accept Task
		this.currentStatus = FalcomUtil.UpdateStatus.READY; 
		
	}
	
	/**
	 * Announces a new update
	 * @param dataSyncParams
	 */
	public void announceUpdate(Properties dataSyncParams){
		log.debug("announceUpdate : "+getIMEIManaged());
		long taskId = Long.parseLong(dataSyncParams.getProperty("tid"));

		// clean the data
		cleanup();
		// From here the handler holds the caller's Properties object itself, so a later cleanup()
		// clears the caller's entries too.
		taskProperties = dataSyncParams;
		// load the resources of the task
		getAllPendingSoftwareResource(taskId);
		// send the first command if there is any
		if(!dataSyncResourceToSend.isEmpty()){
			try {
				sendNextCommand();
				// IN_PROGRESS is set only after the first send succeeds. On IOException the status
				// stays as it was.
				currentStatus = FalcomUtil.UpdateStatus.IN_PROGRESS;
			} catch (IOException e) {
				e.printStackTrace();
			}
				
		}
	}
	
	
	/** returns the identifcation string, null if idle*/
	public String getIdentification() {
		return identification;
	}


	/** returns the last unacknowledged command*/
	public byte[] getPendingCommand() {
		return pendingCommand;
	}

	/**
	 * Handle the CommandResponse receivedFrom the FalcomTask.
	 * Depending upon the status it will send the next Command as 
	 * defined in the List of the commands to be sent and update in 
	 * the Resource of the DataSyncTask its status
	 * 
	 * Finish the Task when no more commandstoSend
	 * @param falcomEvent
	 * @throws IOException 
	 */
	public void handleCommandResponse(FalcomEvent falcomEvent) throws IOException{
		
		// The handler takes the device id from every response, so the IMEI follows whichever
		// device answered last.
		setIMEI(falcomEvent.getDeviceId());
		
		// A response counts as success only if it contains both "CNF.Set" and "SUCCESS". Every
		// other response goes to the error path.
		if (falcomEvent.getData().contains("CNF.Set") && falcomEvent.getData().contains("SUCCESS")) {
			// if set then update it
			updateDatabase(falcomEvent);
		}else{
			handleError(falcomEvent);
		}
	}
	

	private void handleError(FalcomEvent falcomEvent)throws IOException {
		log.debug("handle error: "+getIMEIManaged()+falcomEvent.getData().toString());
		
		// Without a pending resource an error response is ignored. A success response in the same
		// state finishes the task, if there is one, instead.
		if(pendingResource != null){
			
			DatasyncResource res = pendingResource.getPendingResourceTask();
			// update database entry with error Status
			DatasyncMetainfoValue val = new DatasyncMetainfoValue();
			val.setKey("status");
			val.setValue(FalcomUtil.TaskResourceStatus.ERROR.getValue());
			DatasyncResourceMetainfo info = new DatasyncResourceMetainfo(val, res.getResourceId());
			List<DatasyncResourceMetainfo> infos = new ArrayList<DatasyncResourceMetainfo>();
			infos.add(info);
			res.setMetainfos(infos);			
			// calling the managementFacade to set the status 
			managementFacade.storeResource(res, true);

			// A failed resource does not stop the update. The next resource is still sent.
			sendNextCommand();	
		}
	}


	/**
	 * 
	 * Updates the status entry of a resource in the database and asks 
	 * for the next command to be sent
	 * 
	 * @param falcomEvent
	 * @throws IOException
	 */
	private void updateDatabase(FalcomEvent falcomEvent) throws IOException{
		
		if(pendingResource != null){
			log.debug("updateDatabase "+getIMEIManaged());
			DatasyncResource res = pendingResource.getPendingResourceTask();
			// update database entry with finished Status
			DatasyncMetainfoValue val = new DatasyncMetainfoValue();
			val.setKey("status");
			val.setValue(FalcomUtil.TaskResourceStatus.FINISHED.getValue());
			DatasyncResourceMetainfo info = new DatasyncResourceMetainfo(val, res.getResourceId());
			List<DatasyncResourceMetainfo> infos = new ArrayList<DatasyncResourceMetainfo>();
			infos.add(info);
			res.setMetainfos(infos);			
			// calling the managementFacade to set the status 
			managementFacade.storeResource(res, true);

			// send next Command
			sendNextCommand();
		}else if(taskProperties.containsKey("tid")){
			log.debug("no Pending resource ...Finish Task");
			// without a task, e.g. for a repeated response, the response is forgotten
			finishTask();
		}	
	}
	
	/***
	 * 
	 * Used to finish the current updateTask that is taking place
	 */
	public boolean finishTask(){
		// update the status of the task
		// try to get the available resources for the dataSync task
		List<Long> resources = new ArrayList<Long>();
		StringBuilder sb = new StringBuilder("Error on Resource IDs: ( ");
		// The task id is read back from taskProperties, so this method must run before cleanup()
		// empties them.
		for(DatasyncResource dsyncResource :managementFacade.getResourcesForTask(Long.parseLong((String) taskProperties.get("tid")))){
			for (DatasyncResourceMetainfo val :dsyncResource.getMetainfos()){
				// Any metainfo whose value equals "error", ignoring case, marks its resource as
				// failed. A resource with several such entries is listed once per entry. For
				// example, failures on ids 4 and 9 give "Error on Resource IDs: ( 4, 9,  )".
				if(val.getMetainfoValue().getValue().equalsIgnoreCase("error")){
		   			sb.append(dsyncResource.getResourceId()+", ");
		   			resources.add(dsyncResource.getResourceId());
				}
			}
		}
		sb.append(" )");
		
		try {
			// The device reset is sent before the task is closed, whether the task succeeded or
			// not. If this send throws IOException, the task is left unfinished, to be sent again.
			commandSender.sendCommand("$PFAL,Sys.Device.Reset", "Restart");
			if (resources.isEmpty()){										
				executionFacade.finishTask(Long.parseLong((String) taskProperties.get("tid")), "successful");
				currentStatus = FalcomUtil.UpdateStatus.READY;
			} else {
				executionFacade.finishTask(Long.parseLong((String) taskProperties.get("tid")), sb.toString());	
				currentStatus = FalcomUtil.UpdateStatus.READY;
			}	
		} catch (TaskException | IOException e) {
			e.printStackTrace();
			currentStatus = FalcomUtil.UpdateStatus.READY;
			cleanup();
			return false;
		} 
		cleanup();
		return true;
	}
	
	/**
	 * Sends the next pending command, or finishes the task when none is left.
	 * @return always false
	 * @throws IOException 
	 */
	public boolean sendNextCommand() throws IOException{
		
		log.debug("SendNext Command "+getIMEIManaged());
		log.debug("dataSyncResourcesToSend : "+dataSyncResourceToSend.size());
		
		if(!dataSyncResourceToSend.isEmpty()){
			// remove 1st one
			DatasyncResource resource = dataSyncResourceToSend.remove(0);
			// The resource bytes are decoded with the platform default charset and trimmed before
			// sending.
			String cmd = new String(resource.getResourceValue().getResource());

			commandSender.sendCommand(cmd.trim(), "Configuration");
			// add that command to pending List for further ack i.e set to unfinished
			pendingResource = new PendingResource(resource, FalcomUtil.TaskResourceStatus.UNFINISHED);
			log.debug("Pending resources added " +pendingResource.toString());
		}else{
			// meaning all resources are done
			log.debug("all the commands are processed now finishing the task");
			finishTask();
		}
		// The result carries no information: the method always returns false.
		return false;
	}
	
	protected void endConnection(){
		cleanup();
	}
	
	/**
	 * Obtains the resources from the database for the related task 
	 */
	protected void getAllPendingSoftwareResource(long taskId){
		// This appends to the current list. Callers rely on cleanup() having emptied it first.
		dataSyncResourceToSend.addAll(managementFacade.getResourcesForTask(taskId));
	}
	protected void setUnitIds(List<Long> unitIds) {
		this.unitIds = unitIds;
	}
	
	/**
	 * Cleanup the state of the handler.
	 */
	private void cleanup() {
		taskProperties.clear();
		dataSyncResourceToSend.clear();
		pendingResource = null;
		pendingCommand = null;
		identification = null;
		unitIds = null;
	}
	
	/**
	 * Provides safe Byte arrays to string conversions.
	 * @param source byte array to convert
	 * @return new string value or null if source is null
	 */
	private String lazyToString(byte[] source) {
		
		// A null array yields null instead of throwing.
		if(null == source) {
			return null;
		}
		
		return new String(source);
	}


	/** returns the IMEI of the class instance */
	public String getIMEI() {
		return IMEI;
	}


	/**
	 * Set the IMEI with the logger
	 * @param iMEI
	 */
	public void setIMEI(String iMEI) {
		log.debug("IMEI to Set "+iMEI);
		IMEI = iMEI;
	}
	
	
	/** give IMEI in the form of a log Message*/
	public String getIMEIManaged(){
		// A null IMEI gives "( null ) : ".
		return "( "+IMEI+" ) : ";
	}
	
	/** return if the update is in progress */
	public boolean isUpdateInProgress(){
		if(currentStatus == FalcomUtil.UpdateStatus.IN_PROGRESS){
			return true;
		}
		return false;
	}
	

	/**
	 * Private class to obtain the Pending Resource thats left to be send 
	 */
	private final class PendingResource{
		
		// pendingResourceTask
		DatasyncResource pendingResourceTask;
		// resource status 
		FalcomUtil.TaskResourceStatus resourceStatus;

		
		/**
		 * general constructor
		 * @param pendingResourceTask
		 * @param resourceStatus
		 */
		PendingResource(DatasyncResource pendingResourceTask,
				FalcomUtil.TaskResourceStatus resourceStatus) {
			this.pendingResourceTask = pendingResourceTask;
			this.resourceStatus = resourceStatus;
		}
	
		/** DatasyncResource related to the Task*/
		DatasyncResource getPendingResourceTask() {
			return pendingResourceTask;
		}

		/** Status of The resource that is sent*/
		FalcomUtil.TaskResourceStatus getResourceStatus() {
			return resourceStatus;
		}

		/** Gives back own content {@link PendingResource} */
		PendingResource getPendingResource() {
			return this;
		}
		
		@Override
		public String toString() {
			return "PendingResource [pendingResourceTask="
					+ pendingResourceTask
					+ ", resourceStatus=" + resourceStatus + "]";
		}

	}
}
