/*
 * Performs a synchronous remote call over HTTP. The public invoke overloads check the end point
 * and method name, pack them with the arguments and debug flag into an InvokeContext, and send it
 * to the configured URI. The context is serialized into memory and posted as a known-length body,
 * with a fixed content type and an end point header. The reply must have status 200 and is read
 * back as an InvokeContext: a non-empty inner error is rethrown, otherwise its return value is
 * returned. Subclasses choose the request kind in createUriRequest, and it must be a request that
 * can carry a body.
 */
package evratix.framework.runtime.protocols;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;

import evratix.framework.io.MemoryStream;
import evratix.framework.runtime.InvokeContext;
import evratix.framework.runtime.RuntimeError;
import evratix.framework.runtime.serialization.ObjectBinaryInput;
import evratix.framework.runtime.serialization.ObjectBinaryOutput;
import evratix.framework.system.SystemUtility;

/**
 * 简单Web运行时客户端协议
 */
public abstract class HttpSimpleRuntimeClientProtocol extends
		HttpWebRuntimeClientProtocols
{
	private static final String REMOTE_END_POINT_NAME = "RemoteEndPoint";
	private static final String DEFAULT_CONTENT_TYPE = "application/x-tyrmo";
	private static final int DEFAULT_BUFFER_SIZE = 4096;

	protected HttpSimpleRuntimeClientProtocol()
	{
	}

	/**
	 * 使用同步方式调用Web服务的指定方法
	 * 
	 * @param remoteEndPoint
	 *            远程终结点
	 * @param methodName
	 *            方法名称
	 * @param parameters
	 *            调用参数
	 * @param extensionObject
	 *            扩展对象
	 * @return Object
	 * 
	 */
	public Object invoke(String remoteEndPoint, String methodName,
			Object[] parameters, Object extensionObject)
	{
		// Empty as well as null values are refused, reported as a NullPointerException that
		// carries the parameter name.
		if (SystemUtility.isNullOrEmpty(remoteEndPoint))
		{
			throw new NullPointerException("remoteEndPoint"); //$NON-NLS-1$
		}

		if (SystemUtility.isNullOrEmpty(methodName))
		{
			throw new NullPointerException("methodName"); //$NON-NLS-1$
		}

		InvokeContext context = new InvokeContext();
		context.setRemoteEndPoint(remoteEndPoint);
		context.setMethodName(methodName);
		context.setIsDebugMode(getIsDebugMode());
		context.setArguments(parameters);
		context.setExtensionObject(extensionObject);

		// The target is always the protocol's mUri; remoteEndPoint travels only in the header and
		// inside the context.
		return invoke(mUri, context);
	}

	/**
	 * 使用同步方式调用Web服务的指定方法
	 * 
	 * @param remoteEndPoint
	 *            远程终结点
	 * @param methodName
	 *            方法名称
	 * @param parameters
	 *            调用参数
	 * @return Object
	 */
	public Object invoke(String remoteEndPoint, String methodName,
			Object[] parameters)
	{
		return invoke(remoteEndPoint, methodName, parameters, null);
	}

	/**
	 * 使用同步方式调用Web服务的指定方法
	 * 
	 * @param methodName
	 *            方法名称
	 * @param parameters
	 *            调用参数
	 * @param extensionObject
	 *            扩展对象
	 * @return Object
	 */
	public Object Invoke(String methodName, Object[] parameters,
			Object extensionObject)
	{
		// Uses the end point set on the protocol, so it must be set first, or the empty check in
		// the full overload throws.
		return invoke(getRemoteEndPoint(), methodName, parameters,
				extensionObject);
	}

	/**
	 * 使用同步方式调用Web服务的指定方法
	 * 
	 * @param methodName
	 *            方法名称
	 * @param parameters
	 *            调用参数
	 * @return Object
	 */
	public Object Invoke(String methodName, Object[] parameters)
	{
		return invoke(getRemoteEndPoint(), methodName, parameters, null);
	}

	protected Object invoke(URI requestUri, InvokeContext context)
	{
		HttpUriRequest webRequest = null;
		HttpResponse webResponse = null;
		InputStream responseStream = null;
		Object returnValue = null;

		try
		{
			webRequest = createUriRequest(requestUri);

			if (webRequest == null)
			{
				throw new NullPointerException("webRequest"); //$NON-NLS-1$
			}

			// Recorded before the body check, so the outer finally clears it even when that check
			// fails.
			mPendingSyncRequest = webRequest;

			if (!(webRequest instanceof HttpEntityEnclosingRequest))
			{
				throw new IllegalArgumentException("webRequest"); //$NON-NLS-1$
			}

			HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) webRequest;

			// 设置远程终结点地址
			setRemoteEndPoint(webRequest, context.getRemoteEndPoint());

			// 填写数据
			InputStreamEntity isEntity = createInputStreamEntity(context);
			setContentType(isEntity);
			enclosingRequest.setEntity(isEntity);

			try
			{
				// 发送Web请求，并获取响应
				webResponse = getResponse(webRequest);
				HttpEntity entity = webResponse.getEntity();
				// A chunked answer has no known length (-1) and is read as well.
				if (entity.getContentLength() != 0)
				{
					// Wrapped only when the entity reports a length other than zero; with no
					// stream, readResponse returns null after its status check.
					responseStream = new BufferedInputStream(entity
							.getContent(), DEFAULT_BUFFER_SIZE);
				}
				returnValue = readResponse(webResponse, responseStream);
			}
			catch (IllegalStateException e)
			{
				// throwException throws here, turning these into an ApplicationRuntimeException
				// with code 0 that keeps only the original message.
				throwException(e);
			}
			catch (IOException e)
			{
				throwException(e);
			}
			finally
			{
				if (responseStream != null)
				{
					try
					{
						responseStream.close();
					}
					catch (IOException e)
					{
						throwException(e);
					}
				}
			}
		}
		finally
		{
			// Cleared only if no other call has replaced the field in the meantime.
			if (webRequest == mPendingSyncRequest)
			{
				mPendingSyncRequest = null;
			}
		}

		return returnValue;
	}

	private void setRemoteEndPoint(HttpUriRequest webRequest,
			String remoteEndPoint)
	{
		webRequest.addHeader(REMOTE_END_POINT_NAME, remoteEndPoint);
	}

	protected void setContentType(InputStreamEntity entity)
	{
		entity.setContentType(DEFAULT_CONTENT_TYPE);
	}

	protected InputStreamEntity createInputStreamEntity(InvokeContext context)
	{
		// 先序列化到内存，再以已知长度的流作为请求内容
		MemoryStream memoryStream = new MemoryStream();
		ObjectBinaryOutput binaryOutput = new ObjectBinaryOutput(memoryStream);
		binaryOutput.writeObject(context);

		// Only the first getLength bytes of the memory buffer are sent, and the same value is
		// declared as the entity length.
		long streamLength = memoryStream.getLength();
		ByteArrayInputStream memoryInputStream = new ByteArrayInputStream(
				memoryStream.getBuffer(), 0, (int) streamLength);
		return new InputStreamEntity(memoryInputStream, streamLength);
	}

	protected Object readResponse(HttpResponse webResponse,
			InputStream responseStream)
	{
		StatusLine result = webResponse.getStatusLine();
		// A non-200 status fails before the body is read; for example, status 404 with reason Not
		// Found gives a message holding 404 and Not Found.
		if (result.getStatusCode() != HttpStatus.SC_OK)
		{
			String message = String.format("发生错误号为%d的错误%s", result //$NON-NLS-1$
					.getStatusCode(), result.getReasonPhrase());
			throwException(message);
		}
		
		Object obj = null;
		RuntimeError runtimeError;
		if (responseStream != null)
		{
			ObjectBinaryInput binaryInput = new ObjectBinaryInput(
					responseStream);
			InvokeContext context = new InvokeContext();
			// A fresh context is handed to the reader; if the reader returns null, the call
			// returns null.
			context = (InvokeContext) binaryInput.readObject(context);
			if (context != null)
			{
				runtimeError = context.getInnerException();
				// An error counts only when it has a nonzero code or a message. It is then
				// rethrown as an ApplicationRuntimeException, and the return value is ignored.
				if (!RuntimeError.isNullOrEmpty(runtimeError))
				{
					runtimeError.throwException();
				}
				obj = context.getReturnValue();
			}
		}

		return obj;
	}
}
