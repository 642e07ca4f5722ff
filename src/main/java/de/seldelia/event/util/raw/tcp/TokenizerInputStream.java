package de.seldelia.event.util.raw.tcp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * reads tokens ended by a delimiter byte by byte, so the stream it wraps can be read on
 */
public class TokenizerInputStream extends FilterInputStream {

	public TokenizerInputStream(InputStream in) {
		super(in);
	}

	/**
	 * reads into the buffer until the delimiter is read, the buffer is full or the stream ends
	 *
	 * @param buffer the buffer
	 * @param offset where the first byte is stored
	 * @param delimiter the byte that ends the token; it is not stored
	 * @return the number of bytes stored, 0 at the end of the stream
	 * @throws IOException if reading fails
	 */
	public int readUntil(byte[] buffer, int offset, int delimiter) throws IOException {
		int index = offset;
		int c;
		// Reading one byte at a time leaves the bytes after the delimiter unread in the wrapped
		// stream. A delimiter as the first byte, or an offset at or past the buffer end, also
		// returns 0.
		while(index < buffer.length && (c = in.read()) != -1 && c != delimiter) {
			buffer[index++] = (byte) c;
		}
		return index - offset;
	}
}
