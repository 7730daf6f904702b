/*
 * Integration tests that call methods of a Calculator through HttpPostRuntimeClientProtocol
 * against one RuntimeServer shared by all tests in the class. The server is started once before
 * the tests and stopped once after them. Tests that change server settings, such as chunked
 * replies, restore them in finally so later tests see the defaults. They check return values,
 * argument arrays, errors raised on the server with their codes, unknown methods, unknown end
 * points and wrong paths.
 */
package evratix.framework.runtime.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import evratix.framework.runtime.ApplicationRuntimeException;
import server.RuntimeServer;

public class HttpRuntimeCallTest {

	public static class Calculator {
		public int add(int a, int b) {
			return a + b;
		}

		/**
		 * Receives an int array from the client; for 1, 2, 3 it returns "total=6".
		 */
		public String describe(String name, int[] values) {
			int sum = 0;
			for (int value : values) {
				sum += value;
			}
			return name + "=" + sum;
		}

		public void refuse() {
			throw new ApplicationRuntimeException(7, "refused by the service");
		}
	}

	private static RuntimeServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new RuntimeServer();
		sServer.register("calc", new Calculator());
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	/**
	 * Sets the URL and the default remote end point that Invoke uses; the invoke overload names
	 * its end point explicitly.
	 */
	private static HttpPostRuntimeClientProtocol client(String url) {
		HttpPostRuntimeClientProtocol protocol = new HttpPostRuntimeClientProtocol();
		protocol.setUrl(url);
		protocol.setRemoteEndPoint("calc");
		return protocol;
	}

	@Test
	public void invokeReturnsTheServersReturnValue() {
		HttpPostRuntimeClientProtocol protocol = client(sServer.getUrl());

		assertEquals(5, protocol.Invoke("add", new Object[] { 2, 3 }));
		assertEquals("total=6", protocol.invoke("calc", "describe", new Object[] { "total", new int[] { 1, 2, 3 } }));

		// Chunked replies must give the same results; reset in finally because the server is
		// shared.
		sServer.setChunked(true);
		try {
			assertEquals(9, protocol.Invoke("add", new Object[] { 4, 5 }));
			assertEquals(7, failure(protocol, "calc", "refuse").getErrorCode());
		} finally {
			sServer.setChunked(false);
		}
	}

	private static ApplicationRuntimeException failure(HttpPostRuntimeClientProtocol protocol, String remoteEndPoint,
			String method) {
		try {
			protocol.invoke(remoteEndPoint, method, new Object[0]);
		} catch (ApplicationRuntimeException e) {
			return e;
		}
		// fail throws, so the null return below is never reached.
		fail("no error from " + remoteEndPoint + "." + method);
		return null;
	}

	@Test
	public void serverErrorsBecomeApplicationRuntimeExceptions() {
		HttpPostRuntimeClientProtocol protocol = client(sServer.getUrl());

		ApplicationRuntimeException refused = failure(protocol, "calc", "refuse");
		assertEquals(7, refused.getErrorCode());
		assertEquals("refused by the service", refused.getMessage());

		// Errors for an unknown method and an unknown end point carry the missing name in their
		// messages.
		assertTrue(failure(protocol, "calc", "missing").getMessage().contains("missing"));
		assertTrue(failure(protocol, "nobody", "add").getMessage().contains("nobody"));

		// Same host and port on a path the server does not serve, which must surface as an error
		// whose message contains 404.
		String otherPath = sServer.getUrl().replace("/runtime", "/elsewhere");
		assertTrue(failure(client(otherPath), "calc", "add").getMessage().contains("404"));
	}

	@Test(expected = NullPointerException.class)
	public void emptyMethodNameIsRefused() {
		// An empty method name is expected to end in NullPointerException.
		client(sServer.getUrl()).Invoke("", new Object[0]);
	}
}
