/*
 * Supplies the request type for the simple runtime client: each call is sent as an HTTP POST to
 * the given URI, with the serialized call context as its body.
 */
package evratix.framework.runtime.protocols;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 使用POST请求方法的客户端运行时协议
 */
public class HttpPostRuntimeClientProtocol extends
		HttpSimpleRuntimeClientProtocol
{
	/**
	 * @see evratix.framework.runtime.protocols.HttpSimpleRuntimeClientProtocol#createUriRequest(java.net.URI)
	 */
	@Override
	protected HttpUriRequest createUriRequest(URI uri)
	{
		return new HttpPost(uri);
	}
}
