package evratix.framework.system;

/**
 * Thrown when a value, type or operation is not supported.
 */
public class NotSupportedException extends RuntimeException {

	private static final long serialVersionUID = -4573269874230485672L;

	public NotSupportedException( String detailMessage ) {
		super( detailMessage );
	}

}
