/*
 * Unchecked exception for an object used after disposal that holds the object's name. getMessage
 * adds a line naming that object after the base message.
 */
package evratix.framework.system;

public class ObjectDisposedException extends RuntimeException {

	private static final long serialVersionUID = -2568016227404649529L;
	
	private static final String MESSAGE_DEFAULT_FORMAT = "对象已经释放。";
	/**
	 * %s receives the object name in getMessage.
	 */
	private static final String MESSAGE_FORMAT = "对象%s已经释放。";
	private static final String NEW_LINE = "\r\n";
	
	private String mObjectName;
	
	private ObjectDisposedException() {
		this( null, MESSAGE_DEFAULT_FORMAT );
	}
	
	/**
	 * The class's fully qualified name serves as the object name; a null class throws on getName.
	 */
	public ObjectDisposedException( Class<?> cls ) {
		this( cls.getName() );
	}
	
	public ObjectDisposedException( String objectName ) {
		this( objectName, MESSAGE_DEFAULT_FORMAT );
	}
	
	public ObjectDisposedException( String objectName, String detailMessage ) {
		super( detailMessage );
		mObjectName = objectName;
	}
	
	public String objectName() {
		return mObjectName;
	}
	
	@Override
	public String getMessage() {
		// Without a name, the base message is returned alone.
		if( mObjectName == null || mObjectName.length() == 0 ) {
			return super.getMessage();
		}
		else {
			String dispose = String.format( MESSAGE_FORMAT, mObjectName );
			// String.valueOf turns a null detail message into the text "null", and a CRLF
			// separates it from the name line.
			StringBuilder sb = new StringBuilder( String.valueOf( super.getMessage() ) );
			
			sb.append( NEW_LINE );
			sb.append( dispose );
			
			return sb.toString();
		}
	}

}
