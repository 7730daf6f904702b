/*
 * Unchecked exception for stream failures, so stream code can raise it without declaring it;
 * __Error throws it for I/O errors and read-only streams.
 */
package evratix.framework.io;

public class StreamException extends RuntimeException {

	private static final long	serialVersionUID	= 3467717209680615864L;

	public StreamException() {
		super();
	}

	public StreamException(String detailMessage) {
		super(detailMessage);
	}

	public StreamException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public StreamException(Throwable throwable) {
		super(throwable);
	}

}
