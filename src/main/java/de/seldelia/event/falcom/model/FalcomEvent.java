package de.seldelia.event.falcom.model;

/**
 * one event of a falcom unit: <code>$msgId,msgCode,data&gt;</code>
 */
public class FalcomEvent {

	private int msgId;
	private int msgCode;
	private String data;
	private long metaReceiveTime;
	private String deviceId;
	private IdentificationSequence idSequence;

	/**
	 * parses the text of one event
	 *
	 * @param text the text read up to and including the '&gt;' delimiter
	 * @param receiveTime the time the text was received
	 * @return null at the end of the stream (empty text); an event without data if the text holds
	 *         nothing but line breaks, spaces and '&gt;'
	 * @throws FalcomProtocolException if msgId or msgCode is not a number
	 */
	public static FalcomEvent parse(String text, long receiveTime) throws FalcomProtocolException {
		// Empty text marks the end of the stream, so callers must check for null before using the
		// event.
		if(text.isEmpty()) {
			return null;
		}
		FalcomEvent event = new FalcomEvent();
		event.setMetaReceiveTime(receiveTime);
		// Such text is not passed on to the number parsing, so it yields an event with msgId and
		// msgCode 0 and null data.
		if(text.matches("[\r\n >]*")) {
			return event;
		}
		String body = text.replace("\r", "").replace("\n", "").trim();
		if(body.endsWith(">")) {
			body = body.substring(0, body.length() - 1);
		}
		if(body.startsWith("$")) {
			body = body.substring(1);
		}
		// The limit of 3 keeps commas inside the data: "$5,2,a,b>" gives msgId 5, msgCode 2 and
		// data "a,b".
		String[] parts = body.split(",", 3);
		try {
			event.setMsgId(Integer.parseInt(parts[0].trim()));
			// Without a comma the empty string makes parseInt fail, so "$5>" is a protocol error.
			event.setMsgCode(Integer.parseInt(parts.length > 1 ? parts[1].trim() : ""));
		} catch(NumberFormatException e) {
			throw new FalcomProtocolException("not a falcom event: " + text);
		}
		event.setData(parts.length > 2 ? parts[2] : "");
		return event;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getMsgCode() {
		return msgCode;
	}

	public void setMsgCode(int msgCode) {
		this.msgCode = msgCode;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getMetaReceiveTime() {
		return metaReceiveTime;
	}

	public void setMetaReceiveTime(long metaReceiveTime) {
		this.metaReceiveTime = metaReceiveTime;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public IdentificationSequence getIdSequence() {
		return idSequence;
	}

	public void setIdSequence(IdentificationSequence idSequence) {
		this.idSequence = idSequence;
	}

	@Override
	public String toString() {
		return "FalcomEvent [msgId=" + msgId + ", msgCode=" + msgCode + ", data=" + data + ", deviceId=" + deviceId + "]";
	}
}
