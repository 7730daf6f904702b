/*
 * Carries one remote method call in both directions. The caller fills in the end point, method
 * name, debug flag, arguments and extension object, and the reply brings back a return value or a
 * RuntimeError. Instances are written and read as a versioned binary record through the
 * serialization reader and writer. They are copied through clone, which asks createInstance for a
 * blank object and then fills it with copyFrom, so a subclass that overrides createInstance gets
 * clones of its own type.
 */
package evratix.framework.runtime;

import evratix.framework.runtime.serialization.IBinarySerializable;
import evratix.framework.runtime.serialization.IObjectBinaryReader;
import evratix.framework.runtime.serialization.IObjectBinaryWriter;
import evratix.framework.system.CloneUtility;
import evratix.framework.system.ICloneable;

/**
 * 托管对象的调用上下文
 */
public class InvokeContext implements ICloneable, IBinarySerializable
{
	private static final long serialVersionUID = 2903658465756746358L;

	public InvokeContext()
	{
	}

	@Override
	public final Object cloneInstance()
	{
		// Returns the same copy as clone; because this method is final, every InvokeContext is
		// copied through createInstance plus copyFrom.
		return clone();
	}

	/**
	 * 从指定的调用上下文中复制
	 * 
	 * @param srcContext
	 *            源调用上下文
	 */
	public void copyFrom(InvokeContext srcContext)
	{
		// Clearing first means a null source leaves this context fully empty rather than still
		// holding its earlier values.
		setEmpty();

		if (srcContext != null)
		{
			// Strings and the boolean are assigned directly because they are immutable; the
			// arrays, return value, inner error and extension object are passed through
			// CloneUtility instead of being shared as they stand.
			mRemoteEndPoint = srcContext.mRemoteEndPoint;
			mMethodName = srcContext.mMethodName;
			mIsDebugMode = srcContext.mIsDebugMode;
			mArguments = CloneUtility.cloneArray(srcContext.mArguments);
			mArgumentTypes = (Class<?>[]) CloneUtility.cloneArray(srcContext.mArgumentTypes);
			mReturnValue = CloneUtility.clone(srcContext.mReturnValue);
			mInnerException = (RuntimeError) CloneUtility.clone(srcContext.mInnerException);
			mExtensionObject = CloneUtility.clone(srcContext.mExtensionObject);
		}
	}

	/**
	 * 设置调用上下文为空
	 */
	public void setEmpty()
	{
		mRemoteEndPoint = null;
		mMethodName = null;
		mIsDebugMode = false;
		mArguments = null;
		mArgumentTypes = null;
		mReturnValue = null;
		mInnerException = null;
		mExtensionObject = null;
	}

	@Override
	protected final Object clone()
	{
		// createInstance is the hook that lets a subclass supply its own type here; copyFrom then
		// fills that blank instance.
		InvokeContext context = createInstance();
		context.copyFrom(this);
		return context;
	}

	/**
	 * 创建当前调用上下文的实例
	 * 
	 * @return InvokeContext
	 */
	protected InvokeContext createInstance()
	{
		return new InvokeContext();
	}

	/**
	 * 获取前调用上下文的文本表示形式
	 * 
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(12);
		sb.append("RemoteEndPoint=").append(mRemoteEndPoint).append("\n");
		sb.append("MethodName=").append(mMethodName).append("\n");
		sb.append("IsDebugMethod=").append(mIsDebugMode).append("\n");
		// Only the message of the inner error is shown; the arguments, return value and extension
		// object never appear in this text.
		if (mInnerException != null)
		{
			sb.append("InnerException=").append(mInnerException.getMessage()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Written as the first byte of every record; readObjectData accepts this number and any higher
	 * one.
	 */
	private static final byte VERSION = 1;
	private String mRemoteEndPoint;
	private String mMethodName;
	private boolean mIsDebugMode;
	private Object[] mArguments;
	private Class<?>[] mArgumentTypes;
	private Object mReturnValue;
	/**
	 * Set by the remote side when a call fails; the HTTP client protocol tests it with
	 * RuntimeError.isNullOrEmpty before it uses the return value.
	 */
	private RuntimeError mInnerException;
	private Object mExtensionObject;

	/**
	 * 从指定的对象二进制序列读取器中读取当前的对象
	 * 
	 * @see evratix.framework.runtime.serialization.IBinarySerializable#readObjectData(evratix.framework.runtime.serialization.IObjectBinaryReader)
	 */
	@Override
	public void readObjectData(IObjectBinaryReader reader)
	{
		// A version byte below 1 makes this method read nothing more, leaving every field as it
		// was. The field order below must stay identical to writeObjectData, since the stream
		// carries no field names.
		byte version = reader.readByte();
		if (version >= 1)
		{
			mRemoteEndPoint = reader.readUTF();
			mMethodName = reader.readUTF();
			mIsDebugMode = reader.readBoolean();
			mArguments = (Object[]) reader.readObject();
			mArgumentTypes = (Class<?>[]) reader.readObject();
			mReturnValue = reader.readObject();
			mInnerException = (RuntimeError) reader.readObject();
			mExtensionObject = reader.readObject();
		}
	}

	/**
	 * 将当前的对象写入到指定的器中
	 * 
	 * @see evratix.framework.runtime.serialization.IBinarySerializable#writeObjectData(evratix.framework.runtime.serialization.IObjectBinaryWriter)
	 */
	@Override
	public void writeObjectData(IObjectBinaryWriter writer)
	{
		// Example record layout: the byte 1, the end point, the method name and the debug flag,
		// then the five objects in the order readObjectData expects them.
		writer.writeByte(VERSION);
		writer.writeUTF(mRemoteEndPoint);
		writer.writeUTF(mMethodName);
		writer.writeBoolean(mIsDebugMode);
		writer.writeObject(mArguments);
		writer.writeObject(mArgumentTypes);
		writer.writeObject(mReturnValue);
		writer.writeObject(mInnerException);
		writer.writeObject(mExtensionObject);
	}

	/**
	 * 获取远程终结点地址。<br>
	 * NULL: 本地
	 * 
	 * @return String
	 */
	public final String getRemoteEndPoint()
	{
		return mRemoteEndPoint;
	}

	/**
	 * 设置远程终结点地址。<br>
	 * NULL: 本地
	 * 
	 * @param value
	 *            String
	 */
	public final void setRemoteEndPoint(String value)
	{
		mRemoteEndPoint = value;
	}

	/**
	 * 获取调用方法名称
	 * 
	 * @return String
	 */
	public final String getMethodName()
	{
		return mMethodName;
	}

	/**
	 * 设置调用方法名称
	 * 
	 * @param value
	 *            String
	 */
	public final void setMethodName(String value)
	{
		mMethodName = value;
	}

	/**
	 * 获取是否调试方法的值
	 * 
	 * @return boolean
	 */
	public final boolean getIsDebugMode()
	{
		return mIsDebugMode;
	}

	/**
	 * 设置是否调试方法的值
	 * 
	 * @param value
	 *            boolean
	 */
	public final void setIsDebugMode(boolean value)
	{
		mIsDebugMode = value;
	}

	/**
	 * 获取方法调用实参
	 * 
	 * @return Object[]
	 */
	public final Object[] getArguments()
	{
		return mArguments;
	}

	/**
	 * 设置方法调用实参
	 * 
	 * @param value
	 *            Object[]
	 */
	public final void setArguments(Object[] value)
	{
		mArguments = value;
	}

	/**
	 * 获取方法调用返回值
	 * 
	 * @return Object
	 */
	public final Object getReturnValue()
	{
		return mReturnValue;
	}

	/**
	 * 设置方法调用返回值
	 * 
	 * @param value
	 *            Object
	 */
	public final void setReturnValue(Object value)
	{
		mReturnValue = value;
	}

	/**
	 * 获取内部异常对象
	 * 
	 * @return RuntimeError
	 */
	public final RuntimeError getInnerException()
	{
		return mInnerException;
	}

	/**
	 * 设置内部异常对象
	 * 
	 * @param value
	 *            RuntimeError
	 */
	public final void setInnerException(RuntimeError value)
	{
		mInnerException = value;
	}

	/**
	 * 获取扩展对象
	 * 
	 * @return Object
	 */
	public final Object getExtensionObject()
	{
		return mExtensionObject;
	}

	/**
	 * 设置扩展对象
	 * 
	 * @param value
	 *            Object
	 */
	public final void setExtensionObject(Object value)
	{
		mExtensionObject = value;
	}
}
