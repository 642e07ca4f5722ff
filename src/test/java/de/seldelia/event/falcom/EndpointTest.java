/*
 * Drives the endpoint end to end. Each test loads the Host from stubs/host.properties, marks the
 * server started and starts the servlet. It then plays a device session on the servlet's server
 * socket. Finally it checks the lines the device received against what the Host recorded: last
 * events, task results, resource statuses, whitelist slots, permission cache and refresh flag.
 * Host.start has to come first, because it binds the facades and registers the MBeans. Two tests
 * instead build FalcomACLUpdateUtil and FalcomUpdateUtil directly, with a lambda as the sender, so
 * that sending can be made to fail.
 */
package de.seldelia.event.falcom;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.seldelia.datasync.datamodel.DatasyncResource;
import de.seldelia.datasync.datamodel.metainfo.DatasyncResourceMetainfo;
import de.seldelia.event.falcom.model.FalcomEvent;
import de.seldelia.event.util.RawEventResponse;
import de.seldelia.wwt.datamodel.use.user.ACLWhitelistFalcom;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;

import host.Host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * the jobs of the endpoint, each through a device session against the started servlet and the
 * application server stand-in with the data of stubs/host.properties
 */
public class EndpointTest {

	/**
	 * msgId 1 and code 3, then the data "52.5200,13.4050,45", which the first test expects to
	 * reach the Host as field0 to field2.
	 */
	private static final String EVENT = "$1,3,52.5200,13.4050,45>";

	private Host host;

	private FalcomEndpointInitServlet endpoint;

	@Before
	public void start() throws Exception {
		host = Host.start("stubs/host.properties");
		// serverStarted must run before any session is played, since StartStopTest shows a
		// connection is closed unanswered until then.
		ServerStartedUtil.getInstance().serverStarted();
		endpoint = Device.startEndpoint();
	}

	@After
	public void stop() {
		// StartStopTest shows that destroy closes the server socket, so each test gets a fresh
		// endpoint.
		endpoint.destroy();
	}

	/**
	 * The IMEI plus a space is the identification, then EVENT is sent; with errorOn 1, the data
	 * sync test below expects its first resource to end in error.
	 */
	private List<String> session(String imei, int errorOn) throws IOException {
		return Device.session(endpoint.serverSocket, imei + " ", errorOn, EVENT);
	}

	@Test
	public void eventIsAnsweredAndReachesItsUnitParsed() throws Exception {
		// The device's only line is the answer "A". The Host keeps the event under unit 1, with
		// msgId, msgCode and the comma-split fields.
		assertEquals(asList("A"), session("359568012345678", 0));
		Properties event = host.lastEvents.get(1L);
		assertEquals(asList("1", "3", "52.5200", "13.4050", "45"), asList(event.getProperty("msgId"), event.getProperty("msgCode"),
				event.getProperty("field0"), event.getProperty("field1"), event.getProperty("field2")));
	}

	@Test
	public void eventOfAnUnknownDeviceCreatesItsUnit() throws Exception {
		// An IMEI the Host does not know reaches Host.processEvent with no unit, which creates one
		// from the event's hwsn, so exactly one unit id must match afterwards.
		assertEquals(asList("A"), session("359568012345999", 0));
		List<Long> unitIds = host.findByIMEI("359568012345999");
		assertEquals(1, unitIds.size());
		assertEquals("45", host.lastEvents.get(unitIds.get(0)).getProperty("field2"));
	}

	@Test
	public void loginAnswersANonStandardPacketAndClosesBlockedDevices() throws Exception {
		// the rest of the packet is sent as an event, so the answer is awaited as an event's
		assertEquals(asList("A", "<closed>"), Device.session(endpoint.serverSocket, "HELLO", 0, " WORLD>"));
		// This IMEI is expected to be closed without any answer.
		assertEquals(asList("<closed>"), session("359568012345736", 0));
	}

	@Test
	public void dataSyncSendsEachCommandResetsTheDeviceAndFinishesTheTask() throws Exception {
		// The unit has an unfinished task, so the response carries DSYNC tid=1. The device gets
		// the answer, one CNF.Set per resource in resource order, and then the reset.
		assertEquals(asList("A", "$PFAL,CNF.Set,DEVICE.NAME=truck-2", "$PFAL,CNF.Set,GPRS.TIMEOUT=60", "$PFAL,Sys.Device.Reset"),
				session("359568012345686", 0));
		// Both resources of task 1 end finished, and the task itself ends "successful".
		assertEquals(asList("finished", "finished"), statuses(1));
		assertEquals("successful", host.taskResults.get(1L));
	}

	@Test
	public void dataSyncStoresAFailedCommandAndReportsItsResource() throws Exception {
		// There are still four lines, but resource 1 is stored as error, and the result names that
		// resource.
		assertEquals(4, session("359568012345686", 1).size());
		assertEquals(asList("error", "finished"), statuses(1));
		assertEquals("Error on Resource IDs: ( 1,  )", host.taskResults.get(1L));
	}

	@Test
	public void aclUpdateClearsTheWhitelistThenSetsEachKey() throws Exception {
		// The unit's refresh flag brings ACLUpdate: the whitelist is cleared, and then each user
		// key is set in slots 0 and 1.
		assertEquals(asList("A", "$PFAL,Sys.WhiteList.Clear", "$PFAL,Sys.WhiteList.Set0=\"a1b2\"", "$PFAL,Sys.WhiteList.Set1=\"c3d4\""),
				session("359568012345694", 0));
		// Slots, cache and flag must agree afterwards, with the flag false.
		assertEquals("[0=a1b2, 1=c3d4] [a1b2, c3d4] false", aclState(3));
	}

	@Test
	public void aclUpdateOverwritesARemovedKeyAndReusesItsSlot() throws Exception {
		// There is no Clear here: slot 1 is first overwritten with "0000", then reused for c3d4,
		// so no new slot is taken.
		assertEquals(asList("A", "$PFAL,Sys.WhiteList.Set1=\"0000\"", "$PFAL,Sys.WhiteList.Set1=\"c3d4\""), session("359568012345702", 0));
		assertEquals("[0=a1b2, 1=c3d4] [a1b2, c3d4] false", aclState(4));
	}

	@Test
	public void aclUpdateWithNothingToSendIsNotLeftInProgress() throws Exception {
		assertEquals(asList("A"), session("359568012345710", 0));
		// The flag is cleared even though no command went out.
		assertFalse(host.getUnitModel(5).isUnitUserRefresh());
		// the same worker still takes the next unit's update
		assertEquals(4, session("359568012345694", 0).size());
	}

	@Test
	public void aclUpdateSkipsKeysTheCacheAndTheWhitelistDisagreeOn() throws Exception {
		// a cached key that no slot holds: there is nothing to overwrite
		host.insertUnitPermissionCacheSingle(5, "e5f6");
		// The cache now holds e5f6 beyond the slots, yet the session sends nothing and still
		// clears the flag.
		assertEquals(asList("A"), session("359568012345710", 0));
		assertFalse(host.getUnitModel(5).isUnitUserRefresh());
		// a slot holds c3d4, but the cache lost it: there is nothing to set
		ACLWhitelistFalcom slot = host.findACLWhiteListByKeyUnitIdAndOnDevice(4, "e5f6", true);
		slot.setUseUserKeyId("c3d4");
		host.updateACLWhiteList(slot);
		host.deleteLastUnitPermissionCacheWithKey(4, "e5f6");
		assertEquals(asList("A"), session("359568012345702", 0));
		assertFalse(host.getUnitModel(4).isUnitUserRefresh());
	}

	@Test
	public void aclUpdateIsInProgressUntilItsCommandsAreAnsweredOrFail() throws Exception {
		List<String> sent = new ArrayList<String>();
		// The sender records each command; announcing for unit 3 sends only the Clear, and then
		// awaits its answer.
		FalcomACLUpdateUtil acl = new FalcomACLUpdateUtil((command, action) -> sent.add(command), host, host, host, host);
		acl.announceUpdate(null, new RawEventResponse(asList(3L), null));
		assertEquals(asList("$PFAL,Sys.WhiteList.Clear"), sent);
		assertTrue(acl.isUpdateInProgress());
		// This sender always throws, so the update for unit 4 must not stay in progress after the
		// first command fails.
		acl = new FalcomACLUpdateUtil((command, action) -> {
			throw new IOException("connection lost");
		}, host, host, host, host);
		acl.announceUpdate(null, new RawEventResponse(asList(4L), null));
		assertFalse(acl.isUpdateInProgress());
	}

	@Test
	public void dataSyncWhoseResetCannotBeSentIsLeftUnfinished() throws Exception {
		// The sender throws only for the reset, so both CNF.Set answers are handled but the reset
		// fails.
		FalcomUpdateUtil update = new FalcomUpdateUtil((command, action) -> {
			if(command.contains("Reset")) {
				throw new IOException("connection lost");
			}
		}, host, host, host);
		Properties task = new Properties();
		task.setProperty("tid", "1");
		update.announceUpdate(task);
		FalcomEvent answer = new FalcomEvent();
		answer.setData("$<CNF.Set>$SUCCESS");
		update.handleCommandResponse(answer);
		update.handleCommandResponse(answer);
		// The task is left unfinished, and the update is still not left in progress.
		assertNull(host.taskResults.get(1L));
		assertFalse(update.isUpdateInProgress());
	}

	@Test
	public void unaskedCommandAnswersAreIgnored() throws Exception {
		// Both answers arrive before any command was sent, and the device must still get only the
		// answer to its event.
		for(String answer : asList("$<CNF.Set>\r\n$SUCCESS\r\n$<end>", "$<SYS.WhiteList.Set0>\r\n$SUCCESS\r\n$<end>")) {
			assertEquals(asList("A"), Device.session(endpoint.serverSocket, "359568012345678 " + answer, 0, EVENT));
		}
	}

	@Test
	public void eventWithoutDelimiterIsCutAtTheReadLimit() throws Exception {
		StringBuilder event = new StringBuilder("$1,3,");
		// The event is padded to BUFFER_SIZE with no closing '>', and the cut event must still be
		// answered.
		while(event.length() < FalcomConnectionHandler.BUFFER_SIZE) {
			event.append('x');
		}
		assertEquals(asList("A"), Device.session(endpoint.serverSocket, "359568012345678 ", 0, event.toString()));
	}

	@Test
	public void consoleMessageIsSentAfterTheAnswer() throws Exception {
		// The console message waiting for this IMEI must follow the answer "A".
		assertEquals(asList("A", "$PFAL,CNF.Set,DEVICE.NAME=van-6"), session("359568012345728", 0));
	}

	/** @return the status of each resource of the task */
	private List<String> statuses(long taskId) {
		List<String> statuses = new ArrayList<String>();
		for(DatasyncResource resource : host.getResourcesForTask(taskId)) {
			for(DatasyncResourceMetainfo metainfo : resource.getMetainfos()) {
				// This gives one value per metainfo, in resource order, such as finished or error.
				statuses.add(metainfo.getMetainfoValue().getValue());
			}
		}
		return statuses;
	}

	/** @return the whitelist slots on the device, the permission cache and the refresh flag of the unit */
	private String aclState(long unitId) {
		List<String> slots = new ArrayList<String>();
		for(ACLWhitelistFalcom slot : host.findACLWhitelistByUnitIdandOnDevice(unitId, true)) {
			slots.add(slot.getWhiteListId() + "=" + slot.getUseUserKeyId());
		}
		// This reads, for example, "[0=a1b2, 1=c3d4] [a1b2, c3d4] false": the slots list, then the
		// cache set, then the flag.
		return slots + " " + host.findUnitPermissionCacheByUnitID(unitId) + " " + host.getUnitModel(unitId).isUnitUserRefresh();
	}
}
