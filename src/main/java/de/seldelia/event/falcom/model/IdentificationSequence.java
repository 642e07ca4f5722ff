package de.seldelia.event.falcom.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * the identification a falcom unit sends after the connection is established
 */
public class IdentificationSequence {

	/** an IMEI has 15 digits */
	private static final Pattern IMEI = Pattern.compile("[0-9]{15}");

	/** the IMEI, or the whole text when it holds none */
	private final String partOfIMEI;

	private IdentificationSequence(String partOfIMEI) {
		this.partOfIMEI = partOfIMEI;
	}

	/**
	 * @param text the identification text
	 * @return the identification sequence of the text
	 * @throws FalcomProtocolException if the text is empty or blank
	 */
	public static IdentificationSequence parse(String text) throws FalcomProtocolException {
		if(text == null || text.trim().isEmpty()) {
			throw new FalcomProtocolException("empty identification sequence");
		}
		// find takes the first run of 15 digits anywhere in the text, so "IMEI
		// 123456789012345\r\n" yields just the digits, and a longer digit run yields its first 15.
		Matcher matcher = IMEI.matcher(text);
		// Without 15 digits in a row, the trimmed whole text becomes the identification.
		return new IdentificationSequence(matcher.find() ? matcher.group() : text.trim());
	}

	/** @return the first 15 digit number of the text, else the trimmed text */
	public String getPartOfIMEI() {
		return partOfIMEI;
	}

	@Override
	public String toString() {
		return partOfIMEI;
	}
}
