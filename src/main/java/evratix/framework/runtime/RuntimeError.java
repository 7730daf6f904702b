/*
 * Holds a failure as plain data (an error code, message, source class name and optional stack
 * trace text), so it can cross the wire inside an InvokeContext and be turned back into an
 * ApplicationRuntimeException by throwException. The constructors capture these values from any
 * Throwable, taking the code only from ApplicationRuntimeException and the stack text only in
 * debug mode. An error is empty when it has code 0 and no message, and readers check for this
 * before rethrowing. Copying and binary serialization follow the same clone-via-createInstance and
 * versioned-record scheme as InvokeContext.
 */
package evratix.framework.runtime;

import evratix.framework.runtime.serialization.IBinarySerializable;
import evratix.framework.runtime.serialization.IObjectBinaryReader;
import evratix.framework.runtime.serialization.IObjectBinaryWriter;
import evratix.framework.system.ICloneable;
import evratix.framework.system.SystemUtility;

/**
 * 运行时异常对象
 */
public class RuntimeError implements ICloneable, IBinarySerializable
{
	private static final long serialVersionUID = 2837196721284662973L;

	/**
	 * Code 0 counts as no code; isEmpty relies on it together with an empty message.
	 */
	static final int UNKNOWN_ERROR_CODE = 0;

	private static final String NEW_LINE = "\n";

	/**
	 * 构造一个空的运行时异常
	 */
	public RuntimeError()
	{
	}

	/**
	 * 构造一个指定原因异常的运行时异常
	 * 
	 * @param exception
	 *            异常
	 * @param isDebugMode
	 *            是否调试模式。
	 */
	public RuntimeError(Throwable exception, boolean isDebugMode)
	{
		if (exception != null)
		{
			// Only ApplicationRuntimeException supplies a code. Any other throwable keeps
			// UNKNOWN_ERROR_CODE, so if its message is also null or empty, the error is judged
			// empty.
			if (exception instanceof ApplicationRuntimeException)
			{
				ApplicationRuntimeException appException = (ApplicationRuntimeException) exception;
				mErrorCode = appException.getErrorCode();
			}

			mMessage = exception.getMessage();
			mSource = getSource(exception);
			// Stack text is gathered only in debug mode; outside it, the stack trace field stays
			// null.
			if (isDebugMode)
			{
				mStackTrace = getStackTraceString(exception);
			}
		}
	}

	/**
	 * 构造一个指定错误号和原因异常的运行时异常
	 * 
	 * @param errorCode
	 *            错误号
	 * @param exception
	 *            异常
	 * @param isDebugMode
	 *            是否调试模式。
	 */
	public RuntimeError(int errorCode, Throwable exception, boolean isDebugMode)
	{
		// The delegated constructor may set a code from an ApplicationRuntimeException, but the
		// explicit errorCode assigned next always replaces it.
		this(exception, isDebugMode);
		mErrorCode = errorCode;
	}

	private int mErrorCode = UNKNOWN_ERROR_CODE;

	/**
	 * 获取错误号
	 * 
	 * @return int
	 */
	public int getErrorCode()
	{
		return mErrorCode;
	}

	/**
	 * 设置错误号
	 * 
	 * @param value
	 *            int
	 */
	public void setErrorCode(int value)
	{
		mErrorCode = value;
	}

	private String mMessage;

	/**
	 * 获取错误消息
	 * 
	 * @return String
	 */
	public String getMessage()
	{
		return mMessage;
	}

	/**
	 * 设置错误消息
	 * 
	 * @param value
	 *            String
	 */
	public void setMessage(String value)
	{
		mMessage = value;
	}

	private String mSource;

	/**
	 * 获取造成异常的源名称
	 * 
	 * @return String
	 */
	public String getSource()
	{
		return mSource;
	}

	/**
	 * 设置造成异常的源名称
	 * 
	 * @param value
	 *            String
	 */
	public void setSource(String value)
	{
		mSource = value;
	}

	private String mStackTrace;

	/**
	 * 获取堆栈跟踪的字符串表示形式
	 * 
	 * @return
	 */
	public String getStackTrace()
	{
		return mStackTrace;
	}

	/**
	 * 设置堆栈跟踪的字符串表示形式
	 * 
	 * @param value
	 */
	public void setStackTrace(String value)
	{
		mStackTrace = value;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(8);
		sb.append("ErrorCode=").append(mErrorCode).append("\n");
		sb.append("Message=").append(mMessage).append("\n");
		sb.append("Source=").append(mSource).append("\n");
		sb.append("StackTrace=").append(mStackTrace).append("\n");
		return sb.toString();
	}

	@Override
	public Object cloneInstance()
	{
		return clone();
	}

	@Override
	protected Object clone()
	{
		RuntimeError runtimeError = createInstance();
		runtimeError.copyFrom(this);
		return runtimeError;
	}

	/**
	 * 从指定异常中复制
	 * 
	 * @param srcRuntimeError
	 *            源异常
	 */
	public void copyFrom(RuntimeError srcRuntimeError)
	{
		// Resetting first means a null source yields an empty error.
		setEmpty();

		if (srcRuntimeError != null)
		{
			mErrorCode = srcRuntimeError.mErrorCode;
			mMessage = srcRuntimeError.mMessage;
			mSource = srcRuntimeError.mSource;
			mStackTrace = srcRuntimeError.mStackTrace;
		}
	}

	/**
	 * 创建当前异常的实例
	 * 
	 * @return RuntimeError
	 */
	protected RuntimeError createInstance()
	{
		return new RuntimeError();
	}

	/**
	 * 判断指定的运行时异常是否未NULL或为空
	 * 
	 * @param runtimeError
	 * @return boolean
	 */
	public static boolean isNullOrEmpty(RuntimeError runtimeError)
	{
		if (runtimeError == null || runtimeError.isEmpty())
		{
			return true;
		}
		return false;
	}

	/**
	 * 抛出当前的运行时异常
	 */
	public void throwException()
	{
		// Only the code and message reach the thrown ApplicationRuntimeException; the source and
		// stack text are dropped.
		throw new ApplicationRuntimeException(mErrorCode, mMessage);
	}

	/**
	 * 设置当前异常为空
	 */
	public void setEmpty()
	{
		mErrorCode = UNKNOWN_ERROR_CODE;
		mMessage = null;
		mSource = null;
		mStackTrace = null;
	}

	/**
	 * 判断当前异常是否为空
	 * 
	 * @return boolean
	 */
	public boolean isEmpty()
	{
		// A nonzero code alone makes the error non-empty even with no message, and code 0 with a
		// message is also non-empty.
		if (mErrorCode == UNKNOWN_ERROR_CODE && SystemUtility.isNullOrEmpty(mMessage))
		{
			return true;
		}
		return false;
	}

	private static final byte VERSION = 1;

	/**
	 * 从指定的对象二进制序列读取器中读取当前的对象
	 * 
	 * @param reader
	 *            对象二进制序列读取器
	 * 
	 * @see evratix.framework.runtime.serialization.IBinarySerializable#readObjectData(evratix.framework.runtime.serialization.IObjectBinaryReader)
	 */
	public void readObjectData(IObjectBinaryReader reader)
	{
		// A version byte below 1 leaves every field unchanged; the read order must match
		// writeObjectData exactly.
		byte version = reader.readByte();

		if (version >= 1)
		{
			mErrorCode = reader.readInt32();
			mMessage = reader.readUTF();
			mSource = reader.readUTF();
			mStackTrace = reader.readUTF();
		}
	}

	/**
	 * 将当前的对象写入到指定的器中
	 * 
	 * @param writer
	 *            对象二进制序列书写器
	 * 
	 * @see evratix.framework.runtime.serialization.IBinarySerializable#writeObjectData(evratix.framework.runtime.serialization.IObjectBinaryWriter)
	 */
	public void writeObjectData(IObjectBinaryWriter writer)
	{
		writer.writeByte(VERSION);
		writer.writeInt32(mErrorCode);
		writer.writeUTF(mMessage);
		writer.writeUTF(mSource);
		writer.writeUTF(mStackTrace);
	}

	/**
	 * 获取指定异常的源描述
	 * 
	 * @param exception
	 *            异常
	 * @return String
	 */
	private static String getSource(Throwable exception)
	{
		if (exception != null)
		{
			return exception.getClass().getName();
		}
		return null;
	}

	/**
	 * 获取指定异常的堆栈跟踪的字符串表示形式
	 * 
	 * @param exception
	 *            异常
	 * @return String
	 */
	private static String getStackTraceString(Throwable exception)
	{
		StringBuilder sb = new StringBuilder();
		// The first line is the throwable's own toString, followed by every one of its frames.
		// Each cause after it prints only the frames it does not share with the throwable printed
		// just before it.
		sb.append(exception).append(NEW_LINE);

		StackTraceElement[] stack = exception.getStackTrace();
		for (StackTraceElement stackTraceElement : stack)
		{
			sb.append("\t在").append(stackTraceElement).append(NEW_LINE);
		}

		StackTraceElement[] parentStack = stack;
		Throwable ex = exception.getCause();
		while (ex != null)
		{
			sb.append("引发自: ").append(ex).append(NEW_LINE);
			StackTraceElement[] childStack = ex.getStackTrace();
			// Frames at the end of the cause's stack that equal the end of the previous stack are
			// counted. Only the frames before them are printed, and then a count line stands in
			// for the rest.
			int duplicates = countDuplicates(childStack, parentStack);
			for (int i = 0; i < childStack.length - duplicates; i++)
			{
				sb.append("\t在 ").append(childStack[i]).append(NEW_LINE);
			}
			if (duplicates > 0)
			{
				sb.append("\t... ").append(duplicates).append(" 更多").append(NEW_LINE);
			}
			parentStack = childStack;
			ex = ex.getCause();
		}
		return sb.toString();
	}

	/**
	 * 判断前一异常中与新异常中的重复项的数量
	 * 
	 * @param exceptionStack
	 *            当前异常堆栈跟踪条目的集合
	 * @param parentStack
	 *            上一个异常堆栈跟踪条目的集合
	 * 
	 * @return int
	 */
	private static int countDuplicates(StackTraceElement[] exceptionStack, StackTraceElement[] parentStack)
	{
		int duplicates = 0;
		int parentIndex = parentStack.length;
		// Walks both arrays backwards from their last elements and stops at the first mismatch or
		// when either array runs out. Example: cause frames [a,b,x,y,z] and previous frames
		// [p,q,r,s,x,y,z] match at z, y and x, then b differs from s, so 3 is returned and the
		// caller prints a and b followed by a line for 3.
		for (int i = exceptionStack.length; --i >= 0 && --parentIndex >= 0;)
		{
			StackTraceElement parentFrame = parentStack[parentIndex];
			if (parentFrame.equals(exceptionStack[i]))
			{
				duplicates++;
			}
			else
			{
				break;
			}
		}

		return duplicates;
	}
}
