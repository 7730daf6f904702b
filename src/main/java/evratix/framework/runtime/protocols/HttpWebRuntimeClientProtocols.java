/*
 * Holds the connection settings shared by runtime client protocols (URL, debug flag, end point,
 * timeout, user agent, redirect flag and proxy) and turns them into HttpClient parameters for each
 * request. getResponse builds fresh parameters and a new client on every call and executes the
 * request that the subclass builds in createUriRequest. Transport failures become an
 * ApplicationRuntimeException with code 0 through the throwException helpers, which as written
 * here never return normally.
 */
package evratix.framework.runtime.protocols;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import evratix.framework.net.http.HttpUtility;
import evratix.framework.runtime.ApplicationRuntimeException;

/**
 * 基于HttpClient的网络运行时客户端协议
 */
public abstract class HttpWebRuntimeClientProtocols
{
	private static final String DEFAULT_USER_AGENT = "Mozilla/4.0 (compatible; MSIE 6.0; Evratix Web Runtime Client Protocol(Android) 3)"; //$NON-NLS-1$
	/**
	 * In milliseconds, so 100 seconds; it is used for both the connect timeout and the socket read
	 * timeout.
	 */
	private static final int DEFAULT_TIME_OUT = 100000;
	private static final int DEFAULT_ERROR_CODE = 0;

	protected URI mUri;
	/**
	 * Set by a subclass while a synchronous request is in flight and cleared when that request
	 * ends.
	 */
	protected HttpUriRequest mPendingSyncRequest;

	protected HttpWebRuntimeClientProtocols()
	{
	}

	private boolean mIsDebugMode;

	/**
	 * 创建Http参数实例
	 * 
	 * @return HttpParams
	 */
	protected HttpParams createHttpParams()
	{
		return new BasicHttpParams();
	}

	/**
	 * 创建一个HttpClient
	 * 
	 * @param httpParams
	 *            Http参数
	 * @return HttpClient
	 */
	protected HttpClient createHttpClient(HttpParams httpParams)
	{
		return HttpUtility.createHttpClient(httpParams);
	}

	/**
	 * 创建一个HTTP请求
	 * 
	 * @param uri
	 *            URI
	 * @return HttpUriRequest
	 */
	protected abstract HttpUriRequest createUriRequest(URI uri);

	/**
	 * 获取当前请求的Http参数集合
	 * 
	 * @return HttpParams
	 */
	protected HttpParams getParams()
	{
		// Called once per request, so changes to the settings take effect on the next call.
		HttpParams httpParams = createHttpParams();

		HttpProtocolParams.setUserAgent(httpParams, mUserAgent);
		// Redirects stay off unless setAllowAutoRedirect(true) is called, since the field starts
		// as false.
		HttpClientParams.setRedirecting(httpParams, mAllowAutoRedirect);

		HttpConnectionParams.setConnectionTimeout(httpParams, mTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, mTimeout);

		// 设置Web代理
		httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, mWebProxy);
		return httpParams;
	}

	/**
	 * 获取向指定的Http请求的响应
	 * 
	 * @param httpRequest
	 *            Http请求
	 * @return HttpResponse
	 */
	protected HttpResponse getResponse(HttpUriRequest httpRequest)
	{
		HttpParams httpParams = getParams();
		// The client comes from HttpUtility with these parameters, and a new one is made for each
		// request.
		HttpClient httpClient = createHttpClient(httpParams);
		HttpResponse httpResponse = null;

		try
		{
			// On a protocol or I/O failure, the catch blocks call the base throwException, which
			// throws, so a failed execute does not fall through to return null.
			httpResponse = httpClient.execute(httpRequest);
		}
		catch (ClientProtocolException e)
		{
			throwException(e);
		}
		catch (IOException e)
		{
			throwException(e);
		}
		return httpResponse;
	}

	/**
	 * 抛出指定的异常
	 * 
	 * @param exception
	 *            异常
	 * @see evratix.framework.runtime.protocols.HttpWebRuntimeClientProtocols#throwException(String)
	 */
	protected void throwException(Exception exception)
	{
		// Only the message of the original exception is kept, not the exception itself or its
		// type.
		throw new ApplicationRuntimeException(DEFAULT_ERROR_CODE, exception
				.getMessage());
	}

	/**
	 * 抛出指定的异常消息
	 * 
	 * @param message
	 *            异常消息
	 * @see evratix.framework.runtime.protocols.HttpWebRuntimeClientProtocols#throwException(Exception)
	 */
	protected void throwException(String message)
	{
		throw new ApplicationRuntimeException(DEFAULT_ERROR_CODE, message);
	}

	/**
	 * 获取协议地址
	 * 
	 * @return String
	 */
	public final String getUrl()
	{
		if (mUri == null)
		{
			// An unset URL reads back as an empty string rather than null.
			return ""; //$NON-NLS-1$
		}
		else
		{
			return mUri.toString();
		}
	}

	/**
	 * 设置协议地址
	 * 
	 * @param value
	 *            String
	 */
	public final void setUrl(String value)
	{
		try
		{
			mUri = new URI(value);
		}
		catch (URISyntaxException e)
		{
			// A malformed URL leaves the previous URI in place and raises an
			// ApplicationRuntimeException.
			throwException(e);
		}
	}

	/**
	 * 获取是否调试模式
	 * 
	 * @return boolean
	 */
	public final boolean getIsDebugMode()
	{
		return mIsDebugMode;
	}

	/**
	 * 设置是否调试模式
	 * 
	 * @param value
	 *            boolean
	 */
	public final void setIsDebugMode(boolean value)
	{
		mIsDebugMode = value;
	}

	private String mRemoteEndPoint;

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

	private int mTimeout = DEFAULT_TIME_OUT;

	/**
	 * 获取请求的超时时间(毫秒)
	 * 
	 * @return int
	 */
	public final int getTimeout()
	{
		return mTimeout;
	}

	/**
	 * 设置请求的超时时间(毫秒)
	 * 
	 * @param value
	 *            int
	 */
	public final void setTimeout(int value)
	{
		// Values below -1 are raised to -1; for example, -5 is stored as -1, while 0 and positive
		// values are kept as given.
		if (value < -1)
		{
			value = -1;
		}

		mTimeout = value;
	}

	private String mUserAgent = DEFAULT_USER_AGENT;

	/**
	 * 获取请求的用户代理
	 * 
	 * @return String
	 */
	public final String getUserAgent()
	{
		return mUserAgent;
	}

	/**
	 * 设置请求的用户代理
	 * 
	 * @param value
	 *            String
	 */
	public final void setUserAgent(String value)
	{
		mUserAgent = value;
	}

	private boolean mAllowAutoRedirect;

	/**
	 * 获取是否自动重定向
	 * 
	 * @return boolean
	 */
	public final boolean getAllowAutoRedirect()
	{
		return mAllowAutoRedirect;
	}

	/**
	 * 设置是否自动重定向
	 * 
	 * @param value
	 *            boolean
	 */
	public final void setAllowAutoRedirect(boolean value)
	{
		mAllowAutoRedirect = value;
	}

	/**
	 * May be null; it is passed on as the default proxy parameter as it stands.
	 */
	private HttpHost mWebProxy;

	/**
	 * 获取Web代理
	 * 
	 * @return HttpHost
	 */
	public final HttpHost getWebProxy()
	{
		return mWebProxy;
	}

	/**
	 * 设置Web代理
	 * 
	 * @param value
	 *            HttpHost
	 */
	public final void setWebProxy(HttpHost value)
	{
		mWebProxy = value;
	}
}
