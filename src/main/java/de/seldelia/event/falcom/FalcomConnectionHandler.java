/*
 * Handles one TCP connection from a Falcom unit. It first reads a header and takes the line
 * holding a 15-digit IMEI as the connection identification. It then reads '>'-delimited events
 * until readEvent yields null. Command-response fragments are buffered in tempMessageBuffer and
 * joined when the closing fragment arrives; whitelist results go to aclUpdateUtil and
 * configuration results go to updateUtil. All other events are passed to the base class,
 * acknowledged with "A", and followed by any queued MBean command and any data-sync or ACL job
 * from the event response. The flags atCommandSend and messageFromMbean carry command state across
 * loop iterations.
 */
package de.seldelia.event.falcom;

import de.seldelia.datasync.ejb.TaskExecutionFacadeLocal;
import de.seldelia.datasync.ejb.TaskManagementFacadeLocal;
import de.seldelia.event.falcom.model.FalcomEvent;
import de.seldelia.event.falcom.model.FalcomProtocolException;
import de.seldelia.event.falcom.model.IdentificationSequence;
import de.seldelia.event.falcom.util.FalcomUtil;
import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.EFMEventUtil;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.event.util.raw.tcp.AbstractTCPConnectionHandler;
import de.seldelia.event.util.raw.tcp.ConnectionClosedException;
import de.seldelia.event.util.raw.tcp.TokenizerInputStream;
import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.EventResponse;
import de.seldelia.wwt.datamodel.unit.model.UnitModel;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.UseUserAdminFacadeLocal;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.unituser.UnitUserLocal;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * handles one connection to a falcom unit
 *
 *
 */
public class FalcomConnectionHandler extends AbstractTCPConnectionHandler implements FalcomCommandSender {

	private static final Log log = LogFactory.getLog(FalcomConnectionHandler.class);

	/**
	 * <b>Latency Between Packets {@value}</b>
	 */
	    private static final long WAIT_FOR_NEXT_PACKET_SLEEP_TIME_MS = 100;
		
		/**
		 * Set true by sendCommand; cleared when a whitelist or CNF.Set response arrives.
		 * handleDataSyncJob also receives it.
		 */
		private final MutableBoolean atCommandSend = new MutableBoolean();
		private final MutableBoolean confCommandSend = new MutableBoolean();
		/**
		 * Set after a queued MBean command is sent, so that the next whitelist or CNF.Set response
		 * is dropped here instead of being forwarded to an update util. It is reset once that
		 * response is consumed.
		 */
		private final MutableBoolean messageFromMbean = new MutableBoolean(false);
		/**
		 * Caps the in.read() calls per delimiter scan. The counter is checked after each read, so
		 * the loop stops after 351 reads and stores at most 351 bytes, which stays below
		 * BUFFER_SIZE (400).
		 */
		private static final int MAX_TCP_READ_LOOPS = 350;
		private int totalBytes = 0; 
		/**
		 * Text of the event being handled. For a closing fragment it is replaced by the joined
		 * text of all buffered fragments.
		 */
		private String eventMessage = null;
		
		/**
		 * Static, so all handlers share one loader; getParseEntryPointLoader returns it to the
		 * base class.
		 */
		private static final ScriptLoader<EventParser> eventParserScriptLoader = new ScriptLoader<EventParser>("FalcomConnectionHandler", FalcomConnectionHandler.class.getClassLoader());

		/** id sequence of worker job */
		IdentificationSequence idSequence;

		/** size of the memory buffer used to read the header */
		final static int BUFFER_SIZE = 400; 

		/** the buffer */
		byte[] buffer = new byte[BUFFER_SIZE];

		/**
		 * Counts events read on this connection. It is reset at the start of processData and used
		 * only in trace output.
		 */
		private int eventIndex;
		
		/**
		 * These are looked up through JNDI in the constructor; the update utils below depend on
		 * them.
		 */
		private final TaskExecutionFacadeLocal executionFacade;
		private final TaskManagementFacadeLocal managementFacade;
		private final EFMMonitoringFacadeLocal efmMonitoringFacade;
		private UnitUserLocal unitUser;
		private UnitFacadeLocal unitFacade;
		private UseUserAdminFacadeLocal useUserAdminFacade;
		private final FalcomUpdateUtil updateUtil;
		private final FalcomACLUpdateUtil aclUpdateUtil;
		
		UnitModel aclUnitModel;
		/**
		 * Collects the code 9 and code 10 fragments produced by readEvent until processData joins
		 * them with FalcomUtil.constructCompleteEvent and clears the list.
		 */
		List<FalcomEvent> tempMessageBuffer = new ArrayList<FalcomEvent>();
		/**
		 * Copied from getIdentification in readEvent and stamped as the device id on the fragment
		 * events built there.
		 */
		String  IMEI=null;
		
		
		

		/** parser entry point */
		private static final String PARSE_ENTRY_POINT = "infoman.event.falcom.parseEvent";

		/** constructor
		 *throws IllegalStateException
		 */
		public FalcomConnectionHandler() {
			super(null, log);
			try {
				// A failure in any lookup is wrapped in an IllegalStateException at the catch
				// below, so a handler is never constructed with missing facades.
				InitialContext context = new InitialContext();
				this.executionFacade = (TaskExecutionFacadeLocal) context
				.lookup("datasync/TaskExecutionFacade/local");
				this.managementFacade = (TaskManagementFacadeLocal) context
				.lookup("datasync/TaskManagementFacade/local");
				this.efmMonitoringFacade=(EFMMonitoringFacadeLocal) context.lookup("rts/EFMMonitoringFacade/local");
				// The monitoring facade is passed to the base class as well as kept here for the
				// update utils.
				super.setEFMMonitoringFacade(efmMonitoringFacade);
				unitUser=(UnitUserLocal) context.lookup("rts/UnitUser/local");
				unitFacade=(UnitFacadeLocal) context.lookup("rts/UnitFacade/local");
				useUserAdminFacade=(UseUserAdminFacadeLocal) context.lookup("rts/UseUserAdminFacade/local");
				

			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Both utils are built only after the lookups succeed and receive this handler as
			// their command sender.
			updateUtil = new FalcomUpdateUtil(this, executionFacade,
					managementFacade, efmMonitoringFacade);
			aclUpdateUtil=new FalcomACLUpdateUtil(this, efmMonitoringFacade, unitUser, unitFacade, useUserAdminFacade);
		}

		@Override
		/**
		 * overridden in order to look up the unit ids by the IMEI ("hwsn") taken from the event meta info.
		 */
		protected void lookupUnitId(Object event,
				Map<String, Object> parsedEventParameters,
				Map<String, Object> metaInfo) {			

			//lookup the unit id for the establish connection of the falcom units
			List<Long> unitIds = getUnitFacade().findByIMEI((String)metaInfo.get("hwsn"));

			// Unit ids are found by the IMEI stored under "hwsn" and placed in metaInfo under
			// "efm.unitIds".
			metaInfo.put("efm.unitIds", unitIds);
					
		}

		/**
		 * worker overridden sending connection received event here
		 * @see de.seldelia.event.util.raw.tcp.AbstractTCPConnectionHandler#processData()
		 */
		@Override
		protected void processData() throws IOException {
			eventIndex = 0;
			log.trace(getLogIdentification() + ": worker started processData, prahmod");
			
			try {
				 // The header is read first. If no part of it holds 15 consecutive digits, the
				 // rest of the packet is drained up to '>', one ACK is sent, and a
				 // ConnectionClosedException is thrown. That exception is outside the catch blocks
				 // of the event loop, so it leaves processData.
				 idSequence = readIdentificationSequence();
				 // The full-string match succeeds whenever 15 digits appear in a row anywhere; for
				 // example, "ID:123456789012345" passes and "ID:12345" fails.
				 if(!idSequence.getPartOfIMEI().matches("(.*)[0-9]{15}(.*)"))
				 {
					 
					readCorruptPacket();
					
					log.trace("Falcom: Sending ACK");
					
					out.write("A".getBytes());
					out.flush();
					
					trafficCounterAddPacket();
					log.trace(getLogIdentification() + ": ACK Sending Complete");
					
					throw new ConnectionClosedException("Not a Standard Packet, closing connection");
				}
			} catch (FalcomProtocolException e) {
				// A malformed header is logged and rethrown as an IOException, which ends
				// processData.
				log.error(getLogIdentification() + " unparsable idSequence", e);

				//TODO: What shall we sent to the unit after this
				
				throw new IOException(e);
			}
			// The identification must be set here because readEvent reads it back through
			// getIdentification to stamp fragment events.
			setIdentification(idSequence.getPartOfIMEI());
			checkForBlockedDevice();

			try {
				FalcomEvent falcomEvent=null;
				while((falcomEvent = readEvent()) != null) {

				log.debug("Falcom Event : " + falcomEvent.toString());
										
				// Each event carries the connection's header.
				falcomEvent.setIdSequence(idSequence);
				eventIndex++;
				eventMessage = falcomEvent.getData();
				// The receive time is taken before any routing and passed to handleRawEvent.
				long eventReceiveTime = System.currentTimeMillis();
				
				if(log.isTraceEnabled()) {
					log.trace(getLogIdentification()+" readEvent ["+eventIndex+"]: "+falcomEvent);
				}		

				log.debug("Falcom event data from the unit is : "+ falcomEvent.getData());
				 
				
				// An event without data closes the connection. The exception is caught below and
				// only logged.
				if(falcomEvent.getData()==null)
					{
						log.error("event data is null...");
			        	throw new ConnectionClosedException("Event data is null connection is closed from the client");
					}
				
				// Code 9 marks a fragment that readEvent has already buffered. No ACK is sent, and
				// reading continues.
				if(falcomEvent.getMsgCode()==9)
				{
						log.info("Message to follow....");
						continue;
				}
				
				// Code 10 closes a command response. All buffered fragments, including this one,
				// are joined, and the buffer is cleared so that the next response starts empty.
				if(falcomEvent.getMsgCode()==10) 
				{
					falcomEvent=FalcomUtil.constructCompleteEvent(tempMessageBuffer);
					tempMessageBuffer.clear();
					eventMessage = falcomEvent.getData();
				}
				
				
				
				// Routing is by text markers. Neither response branch sends an ACK; only the
				// raw-event branch does.
				if (eventMessage.contains("SYS.WhiteList.Set") || eventMessage.contains("SYS.WhiteList.Clear"))
				{
					log.debug("ACL Command Response from Unit, Handle command Response");
					atCommandSend.setValue(false);
					if(messageFromMbean.booleanValue()){
						log.debug("ACL command sent from JMX-Console, Do nothing");
						messageFromMbean.setValue(false);
					}else
					{
						aclUpdateUtil.handleCommandResponse(falcomEvent);
					}
				}
				else if (eventMessage.contains("CNF.Set"))
				{
							log.debug("Configuration Command Response from Unit, Hanlde Command Response");
							confCommandSend.setValue(false);
							atCommandSend.setValue(false);
							if (messageFromMbean.booleanValue())
							{
								log.debug("Confifguration command sent from JMX-Console, Do nothing");
								messageFromMbean.setValue(false);
							}else
							{
								updateUtil.handleCommandResponse(falcomEvent);
							}
					
				}
				else
				{
					// Any other event goes through the base class's raw-event handling and is then
					// acknowledged.
					RawEventResponse rawEventResponse = handleRawEvent(falcomEvent, eventReceiveTime, null);
					writeDataAcceptResponse(falcomEvent, rawEventResponse);
				}
				}
			} catch (FalcomProtocolException e) {
				log.error(getLogIdentification() + " readEvent", e);

				// TODO: What shall we sent to the unit after this
				
				throw new IOException(e);
			}catch (ConnectionClosedException ex) {
				// Closed connections and socket errors or timeouts end processData normally after
				// logging.
				logTimeoutException(ex);
			} catch (SocketException e) {
				logTimeoutException(e);
			} catch (SocketTimeoutException e) {
				logTimeoutException(e);
			}
		}

		
			/**
		 *
		 * This Method is used to read the corrupt packets if read from the device. 
		 * Specially reads those packets which we want to ignore.
		 *
		 * @throws IOException 
		 * @throws FalcomProtocolException 
		 */
				
		public void readCorruptPacket() throws IOException, FalcomProtocolException {
			
			int readLoopCounter=0;
			int index = 0;
		    byte[] buf = new byte[BUFFER_SIZE];
		    int delimiter;
		    
		    int c;
		    String eventbuff;
		    // 0x3e is the ASCII code of '>'.
		    delimiter=Integer.decode("0x3e");
		    // Bytes are read one at a time until '>', end of stream, or the loop cap. The '>'
		    // itself is stored. The data is only logged and then discarded.
		    do {
		        c = in.read();
		        if(c > -1 && index < buf.length) {
		          buf[index] = (byte)c;
		          index++;
		        }
		        readLoopCounter++;
				if (readLoopCounter > MAX_TCP_READ_LOOPS)
				{
					log.trace("Falcom: MAX TCP Loop reached, exiting ");
					break;
				}
		      }
		    while(c != delimiter && c > -1); 
		 
		    int dataLength=index;
		    eventbuff = new String(buf, 0, dataLength);
		    
		    log.trace("Falcom: Total Data Size Read : " + dataLength +"\n" );
		    log.trace("Falcom: Data--> \n" + eventbuff +"\n" );
					
		}

		/**
		 * Reads the identification sequence after connection established
		 *
		 * @return ID Sequence of intial interaction when a packet arrives
		 * @throws IOException 
		 * @throws FalcomProtocolException 
		 */
		private IdentificationSequence readIdentificationSequence() throws IOException, FalcomProtocolException {

			TokenizerInputStream tokenizerInputStream = new TokenizerInputStream(in);
			
			int offset=0;
			// The header is read into the shared buffer from offset 0; totalBytes holds the number
			// of bytes read.
			totalBytes = tokenizerInputStream.readUntil(buffer, offset, 32);

			log.trace(getLogIdentification() + ": header size read -->  " + totalBytes);
			String strIdSequence = new String(buffer, 0,totalBytes);
			log.trace(getLogIdentification() + ": Header Data --> \n" + strIdSequence +"\n" );
			
			// The header is split on LF or CRLF. The last line containing 15 digits in a row wins;
			// if none does, the whole header text is parsed.
			String[] strIdSequencelines = strIdSequence.split("\\r?\\n");
			for(int i=0;i<strIdSequencelines.length;i++)
			{
				
				if(strIdSequencelines[i].matches("(.*)[0-9]{15}(.*)"))
				strIdSequence=strIdSequencelines[i];				
			}
			
			log.trace(getLogIdentification() + ": After header read IMEI =  " + strIdSequence);
			// Parsing may throw FalcomProtocolException, which processData wraps into an
			// IOException.
			return IdentificationSequence.parse(strIdSequence);
		}

		/**
		 * Reads one event from falcom up to the '>' delimiter.
		 * 
		 * @return the request from the client
		 * @throws IOException
		 * @throws FalcomProtocolException
		 */
		
		private FalcomEvent readEvent() throws IOException, FalcomProtocolException {

			int readLoopCounter=0;
			int index = 0;
		    byte[] buf = new byte[BUFFER_SIZE];
		    int delimiter;
		    
		    int c;
		    String eventbuff;
		    delimiter=Integer.decode("0x3e");		    
		    // This is the same scan as in readCorruptPacket, with the same cap and delimiter.
		    do {
		        c = in.read();
		        if(c > -1 && index < buf.length) {
		          buf[index] = (byte)c;
		          index++;
		        }
		        readLoopCounter++;
				if (readLoopCounter > MAX_TCP_READ_LOOPS)
				{
					log.trace(getLogIdentification() + "Falcom: MAX TCP Loop reached, exiting ");
					break;
				}
		      }
		    while(c != delimiter && c > -1);
		 
		    int dataLength=index;
		    eventbuff = new String(buf, 0, dataLength);
		    
		  //Add IMEI number in FalcomEvent
		    
		    if (dataLength>0 )
		    {
		    	IMEI=this.getIdentification();
		    
		    // The last stored byte is dropped and newlines are removed. For example, "CNF.Set
		    // ok\n>" becomes "CNF.Set ok".
		    String	successBuf = new String(buf, 0, (dataLength-1)).replace("\n", "");
			
			log.trace(getLogIdentification() + ": Total Data Size Read : " + dataLength +"\n" );
		    log.trace(getLogIdentification() + ": Data: \n" + eventbuff +"\n" );
		    
		    // These markers are checked before SUCCESS, <end>, and ERROR. A chunk that holds both
		    // "CNF.Set" and "SUCCESS" is therefore buffered as code 9, not code 10.
		    if (successBuf.contains("SYS.WhiteList.Set") || successBuf.contains("SYS.WhiteList.Clear") || successBuf.contains("CNF.Set") || successBuf.contains("SYS.CAN"))
		    {
				// The fragment is buffered and also returned, so processData sees code 9 and keeps
				// reading.
				FalcomEvent mockEvent=new FalcomEvent();
				mockEvent.setMsgId(2);
				mockEvent.setMsgCode(9);
				mockEvent.setData(successBuf);
				mockEvent.setMetaReceiveTime(System.currentTimeMillis());
				mockEvent.setDeviceId(IMEI);
				
				tempMessageBuffer.add(mockEvent);
			    return mockEvent;
			}
		    
		    else if (successBuf.contains("SUCCESS") || successBuf.contains("<end>") || successBuf.contains("ERROR"))
		    {
		    	// A closing fragment is buffered too, so constructCompleteEvent receives it
		    	// together with the earlier parts.
		    	FalcomEvent successEvent=new FalcomEvent();
				successEvent.setMsgId(2);
				successEvent.setMsgCode(10);
				successEvent.setData(successBuf);
				successEvent.setMetaReceiveTime(System.currentTimeMillis());
				successEvent.setDeviceId(IMEI);
				
				tempMessageBuffer.add(successEvent);
			    return successEvent;
			}
		    
		   }
		    
		     // Short data is only logged; it is still parsed below.
		     if (dataLength <10)
		    	{
							
					log.error("event data too short");
				}
						    
		  // Any data without a command marker is parsed as a regular event with the current time.
		  return FalcomEvent.parse(eventbuff, System.currentTimeMillis());
		}
		
		
		
		
		/**
		 * sends the {@link RawEventResponse} back to the client
		 * 
		 * @param falcomEvent
		 * @param rawEventResponse
		 * @throws IOException
		 */
		private void writeDataAcceptResponse(FalcomEvent falcomEvent, RawEventResponse rawEventResponse) throws IOException {
			
			
			
			log.trace(getLogIdentification()+": Sending ACK");
			
			// The ACK goes out before any queued command, so the unit has its acknowledgement
			// before the command line follows.
			out.write("A".getBytes());
			out.flush();
			
			trafficCounterAddPacket();
			log.trace(getLogIdentification() + ": ACK Sending Complete");
			
			//Handle Mbean Commands
			String id=idSequence.getPartOfIMEI();
			// The queue is keyed by the IMEI part of the header, and getAndClearMessage removes
			// the entry, so each queued message is sent once.
			byte[] message = getEventInterfaceMBean().getAndClearMessage(id);
			if (message != null){
				sendCommand(new String(message),"MBean");
				messageFromMbean.setValue(true);
			}
			
			//end of Mbean Commands
			
			/* handle the data sync job, if available */
			log.trace("Handling DataSyncJob..");
			
			log.trace("rawEventResponse: "+rawEventResponse + "  atCommandSend: " + atCommandSend );
			
			// Data-sync and ACL jobs are considered only after the ACK and any MBean command.
			handleDataSyncJob(rawEventResponse, atCommandSend);
		}
		
		/**
		 * Scans every payload of every event response. Later DSYNC or ACLUpdate payloads overwrite
		 * earlier ones. A DSYNC job takes precedence: an ACL update is announced only when no
		 * DSYNC payload exists or a configuration update is already running.
		 */
		protected void handleDataSyncJob(RawEventResponse rawEventResponse, MutableBoolean atCommandSend ) throws IOException {

			boolean dataSyncAvailable=false;

			EventPayload eventPayload = null;
			
			boolean isAclUpdateNecessary=false;
			byte[] dsyncPayload=null;
			byte[] aclPayload=null;
			
			if(rawEventResponse != null && rawEventResponse.getEventResponses() != null) {
				
				log.debug("Size of raw event response is "+rawEventResponse.getEventResponses().size());
				
				for(Iterator<EventResponse> iterator = rawEventResponse.getEventResponses().iterator(); iterator.hasNext();) {
					EventResponse eventResponse = iterator.next();

					for(Iterator<EventPayload> eventP = eventResponse.getPayloads().iterator(); eventP.hasNext();) {
						 eventPayload = eventP.next();

						log.debug("Event Payload available : "+eventPayload.getName());
						
						// DSYNC is tested first, so a name containing both markers is treated as
						// DSYNC.
						if(eventPayload.getName().contains("DSYNC")) {
							
							dataSyncAvailable=true;
							
							dsyncPayload=eventPayload.getPayload();
							
						}else 
							{
								if (eventPayload.getName().contains("ACLUpdate"))
								{
									isAclUpdateNecessary=true;
									aclPayload=eventPayload.getPayload();
								}
							}
					}
				}
				
				log.debug("Is DataSyncAvailable "+dataSyncAvailable+  " IS ACL Payload Available " + isAclUpdateNecessary);
				log.debug("ACL Progress Status " + updateUtil.isUpdateInProgress());
				
				if(dataSyncAvailable && !updateUtil.isUpdateInProgress()) {
						
					// The DSYNC payload is read as a Properties stream;
					// Properties.load(InputStream) decodes it as ISO-8859-1.
					Properties props = new Properties();
					ByteArrayInputStream bis = new
					ByteArrayInputStream(dsyncPayload);
					props.load(bis);
					
					// The IMEI must be set before announcing, so the update targets this
					// connection's unit.
					updateUtil.setIMEI(getIdentification());
					updateUtil.announceUpdate(props);
				}
				else if (isAclUpdateNecessary && !aclUpdateUtil.isUpdateInProgress())
				{
					aclUpdateUtil.setIMEI(getIdentification());
					aclUpdateUtil.announceUpdate(aclPayload, rawEventResponse);
					
				}
				else
				{
					log.debug("Update In progress or Payload not available");
				}

				// When responses exist, the method returns here and skips the trace below.
				return ;
			}
			log.trace("raw event response or raw event response.getEventResponses is null .. Returning");
		}



		@Override
		/**
		 * @param dataLength the length
		 * @return the checked length
		 * @throws FalcomProtocolException if the length is invalid
		 */
		protected int checkDataLength(long dataLength) throws FalcomProtocolException {

			// Values above Integer.MAX_VALUE are rejected; for example, 2147483648 throws. All
			// other values, negative ones included, are narrowed unchanged.
			if(dataLength > Integer.MAX_VALUE) {
				throw new FalcomProtocolException("packets with a length more then "+Integer.MAX_VALUE+" are not supported");
			}
			return (int) dataLength;
		}

		@Override
		/**
		 * @return the parser entry point
		 */
		protected String getParseEntryPoint() {
			// The base class resolves this name through the loader returned by
			// getParseEntryPointLoader.
			return PARSE_ENTRY_POINT;
		}

		@Override
		protected ScriptLoader<EventParser> getParseEntryPointLoader() {
			return eventParserScriptLoader;
		}

		/**
		 * @see de.seldelia.event.util.raw.AbstractEventRawHandler#createEasyInstallEvent(java.util.Map, java.util.Map)
		 */
		@Override
		protected Properties createEasyInstallEvent(Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo){

			Properties easyInstallEvent = new Properties();

			// Starts from empty Properties and fills them only with the zero-conf parameters taken
			// from the parsed event and its meta info.
			EFMEventUtil.addZeroConfParameters(easyInstallEvent, parsedEventParameters, metaInfo);

			log.trace("createEasyInstallEvent Properties are "+easyInstallEvent.toString());
			
			return easyInstallEvent;

		}

		/*
		 * @see de.seldelia.event.falcom.FalcomCommandSender#sendCommand(java.lang.String, java.lang.String)
		 */
		@Override
		public void sendCommand(String command, String logMsgPrefix) throws IOException {
			log.warn("sendCommand: ("+logMsgPrefix+") " + getIdentification() + ": send '" + command + "'");
		
			// Each command is terminated by CRLF.
			out.write(command.getBytes());
			out.write("\r\n".getBytes());
			out.flush();
			
			// The flag is set only after the write and flush succeed; if the write throws, it
			// keeps its previous value.
			atCommandSend.setValue(true);
			
			trafficCounterAddPacket();
		}

	}
