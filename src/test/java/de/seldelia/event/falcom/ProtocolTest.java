/*
 * Checks the event and identification parsers and the whitelist diff on their own, with no
 * endpoint running.
 */
package de.seldelia.event.falcom;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.seldelia.event.falcom.model.FalcomEvent;
import de.seldelia.event.falcom.model.FalcomProtocolException;
import de.seldelia.event.falcom.model.IdentificationSequence;
import de.seldelia.event.falcom.util.FalcomUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * the rules of the wire protocol and of the whitelist comparison
 */
public class ProtocolTest {

	@Test
	public void eventParseEndsAtEmptyTextAndSplitsAtTheFirstTwoCommas() throws Exception {
		// Empty text gives null, while text with only a line end and a space before '>' gives an
		// event with null data.
		assertNull(FalcomEvent.parse("", 0));
		assertNull(FalcomEvent.parse("\r\n >", 0).getData());
		// The line end is skipped and the text is split at the first two commas, so "12", "3" and
		// "52.52,13.40" keep the later comma. "$1,3>" gives data "", not null.
		FalcomEvent event = FalcomEvent.parse("\r\n$12,3,52.52,13.40>", 0);
		assertEquals("12 3 52.52,13.40", event.getMsgId() + " " + event.getMsgCode() + " " + event.getData());
		assertEquals("", FalcomEvent.parse("$1,3>", 0).getData());
	}

	@Test(expected = FalcomProtocolException.class)
	public void eventParseRejectsACodeThatIsNoNumber() throws Exception {
		FalcomEvent.parse("$1,x,52.52>", 0);
	}

	@Test
	public void identificationIsTheImeiElseTheTrimmedText() throws Exception {
		// The digits after "IMEI:" are taken up to ';'; otherwise the text is trimmed.
		assertEquals("359568012345678", IdentificationSequence.parse("IMEI:359568012345678;").getPartOfIMEI());
		assertEquals("HELLO", IdentificationSequence.parse(" HELLO\r\n").getPartOfIMEI());
	}

	@Test(expected = FalcomProtocolException.class)
	public void identificationMustNotBeBlank() throws Exception {
		IdentificationSequence.parse(" \r\n");
	}

	@Test
	public void permissionMapAddsNewKeysAndRemovesDroppedOnes() {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		// a is only in the first list, so it is to be added; c is only in the second, so it is to
		// be removed; b is in both and lands in neither.
		FalcomUtil.fillPermissionMap(map, asList("a", "b"), asList("b", "c"));
		assertEquals(asList("a"), map.get("add"));
		assertEquals(asList("c"), map.get("remove"));
	}
}
