package evratix.framework.io;

/**
 * 指示在读过程中已到达流末尾的异常。
 */
public class EndOfStreamException extends StreamException {

	/**
	 * A fixed value keeps serialized instances readable as long as the class stays compatible.
	 */
	private static final long serialVersionUID = 3467717209680615865L;

	/**
	 * 初始化 EndOfStreamException 类的新实例
	 */
	public EndOfStreamException() {
		super();
	}

	/**
	 * 使用指定的错误消息初始化 EndOfStreamException 类的新实例。
	 * 
	 * @param message
	 *            描述错误的消息。
	 */
	public EndOfStreamException(String message) {
		super(message);
	}

	/**
	 * 使用指定的错误消息初始化 EndOfStreamException 类的新实例。
	 * 
	 * @param message
	 *            描述错误的消息。
	 * @param ex
	 *            导致当前异常的异常。
	 */
	public EndOfStreamException(String message, Throwable ex) {
		super(message, ex);
	}

	/**
	 * 使用指定的错误消息初始化 EndOfStreamException 类的新实例。
	 * 
	 * @param ex
	 *            导致当前异常的异常。
	 */
	public EndOfStreamException(Throwable ex) {
		super(ex);
	}
}
