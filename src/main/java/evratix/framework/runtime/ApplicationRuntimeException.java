package evratix.framework.runtime;

/**
 * 应用程序层次的运行时异常
 */
public class ApplicationRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = -6001064455037553338L;
	private int mErrorCode = 0;

	/**
	 * 构造一个指定错误代码的应用程序运行时异常
	 * 
	 * @param errorCode
	 */
	public ApplicationRuntimeException(int errorCode)
	{
		mErrorCode = errorCode;
	}

	/**
	 * 构造一个指定错误代码和错误信息的应用程序运行时异常
	 * 
	 * @param errorCode
	 *            指定的错误代码
	 * @param detailMessage
	 *            异常的可读描述
	 */
	public ApplicationRuntimeException(int errorCode, String detailMessage)
	{
		super(detailMessage);
		mErrorCode = errorCode;
	}

	/**
	 * 构造一个指定错误代码、错误信息和原因异常的应用程序运行时异常
	 * 
	 * @param errorCode
	 *            指定的错误代码
	 * @param detailMessage
	 *            异常的可读描述
	 * @param throwable
	 *            异常的原因
	 */
	public ApplicationRuntimeException(int errorCode, String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
		mErrorCode = errorCode;
	}

	/**
	 * 构造一个指定错误代码和原因异常的应用程序运行时异常
	 * 
	 * @param errorCode
	 *            指定的错误代码
	 * @param throwable
	 *            异常的原因
	 */
	public ApplicationRuntimeException(int errorCode, Throwable throwable)
	{
		super(throwable);
		mErrorCode = errorCode;
	}

	/**
	 * 获取错误代码
	 * 
	 * @return int
	 */
	public int getErrorCode()
	{
		return mErrorCode;
	}
}
