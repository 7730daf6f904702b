/*
 * Static helpers that each throw the exception for one stream failure, so callers raise consistent
 * errors with one call; none returns normally. errorOfStream carries over only the IOException's
 * message.
 */
package evratix.framework.io;

import java.io.IOException;

import evratix.framework.system.ObjectDisposedException;

final class __Error {

	private __Error() {}

	public static void endOfStream() {
		throw new EndOfStreamException();
	}

	public static void errorOfStream(IOException exception) {
		throw new StreamException(exception.getMessage());
	}

	public static void streamIsReadOnly() {
		throw new StreamException();
	}

	public static void streamIsClosed() {
		throw new ObjectDisposedException("Stream Is Closed");
	}

}
