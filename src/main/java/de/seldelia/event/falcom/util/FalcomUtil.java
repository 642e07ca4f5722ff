package de.seldelia.event.falcom.util;

import de.seldelia.event.falcom.model.FalcomEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * states and helpers shared by the falcom update utils
 */
public class FalcomUtil {

	/** state of an update util */
	public enum UpdateStatus {
		READY, IN_PROGRESS
	}

	/** status of a data sync resource, stored as its "status" meta info */
	public enum TaskResourceStatus {
		FINISHED("finished"), ERROR("error"), UNFINISHED("unfinished");

		private final String value;

		TaskResourceStatus(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/** what a whitelist command does to the whitelist table */
	public enum DBAction {
		ADD, UPDATE, REMOVE
	}

	/**
	 * joins the parts of a command response into one event
	 *
	 * @param parts the parts in the order they were read
	 * @return an event with the data of all parts; msgCode of the last part, the rest of the first
	 */
	public static FalcomEvent constructCompleteEvent(List<FalcomEvent> parts) {
		// An empty list throws IndexOutOfBoundsException here, so at least one part is required.
		FalcomEvent first = parts.get(0);
		StringBuilder data = new StringBuilder();
		for(FalcomEvent part : parts) {
			// Data is joined in list order with no separator, and a null data part is appended as
			// "null".
			data.append(part.getData());
		}
		FalcomEvent event = new FalcomEvent();
		event.setMsgId(first.getMsgId());
		// Only msgCode is taken from the last part; id, receive time, device and identification
		// come from the first.
		event.setMsgCode(parts.get(parts.size() - 1).getMsgCode());
		event.setData(data.toString());
		event.setMetaReceiveTime(first.getMetaReceiveTime());
		event.setDeviceId(first.getDeviceId());
		event.setIdSequence(first.getIdSequence());
		return event;
	}

	/**
	 * puts the keys to send to the device under "add" and the keys to take off it under "remove"
	 *
	 * @param map the map to fill
	 * @param permitted the keys permitted for the unit
	 * @param cached the keys cached as being on the device
	 */
	public static void fillPermissionMap(Map<String, List<String>> map, List<String> permitted, List<String> cached) {
		List<String> add = new ArrayList<String>(permitted);
		// removeAll drops every equal entry, duplicates included. With permitted [a, b] and cached
		// [b, c], add is [a] and remove is [c].
		add.removeAll(cached);
		List<String> remove = new ArrayList<String>(cached);
		remove.removeAll(permitted);
		map.put("add", add);
		map.put("remove", remove);
	}
}
