/*
 * Unit tests for small helpers: the growable queue and stack, copying a read-only collection into
 * an array, the two removal methods of DictionaryER, counted locks in GranuleLocks, byte and time
 * conversions in NHelp, and string helpers in SystemUtility. One test starts a loopback HttpServer
 * to check that NHelp.getHttpBytes returns a full page and throws IOException on a missing path.
 * Each test builds its own objects; only the HTTP test opens a socket, and it always stops the
 * server in finally.
 */
package evratix.framework.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import evratix.framework.commonModel.GranuleLocks;
import evratix.framework.commonModel.NHelp;
import evratix.framework.net.http.HttpUtility;
import evratix.framework.system.SystemUtility;
import evratix.framework.udp.DictionaryER;

public class HelpersTest {

	@Test
	public void liteQueueKeepsOrderAcrossWrapAroundAndGrowth() {
		// Capacity 4 with three items, then two dequeues, leaves the head at slot 2 so later items
		// wrap to the front slots.
		LiteQueue<Integer> queue = new LiteQueue<>(4);
		for (int i = 0; i < 3; i++) {
			queue.enqueue(i);
		}
		assertEquals(Integer.valueOf(0), queue.dequeue());
		assertEquals(Integer.valueOf(1), queue.dequeue());
		// Items 2 to 5 fill all four slots, and item 6 forces growth; the test expects 8 items
		// with capacity exactly 8 and the order kept.
		for (int i = 3; i < 10; i++) {
			queue.enqueue(i);
		}
		assertEquals(8, queue.size());
		assertEquals(8, queue.capacity());
		for (int i = 2; i < 10; i++) {
			assertEquals(Integer.valueOf(i), queue.dequeue());
		}
		// An empty queue returns null instead of throwing.
		assertNull(queue.dequeue());

		LiteStack<String> stack = new LiteStack<>();
		for (String item : new String[] { "a", "b", "c", "d", "e" }) {
			stack.push(item);
		}
		// After five pushes the test expects capacity 8.
		assertEquals(8, stack.capacity());
		assertEquals("e", stack.pop());
		assertEquals("d", stack.peek());
		stack.clear();
		// After clear, pop on the empty stack returns null.
		assertNull(stack.pop());
	}

	@Test
	public void readOnlyCollectionCopiesIntoRoom() {
		ReadOnlyCollection<String> items = new ReadOnlyCollection<>(Arrays.asList("a", "b", "c"));
		String[] target = { "x", "x", "x", "x", "x" };
		// Three items from index 2 fill slots 2 to 4 of the five-slot array.
		items.copyTo(target, 2);
		assertArrayEquals(new String[] { "x", "x", "a", "b", "c" }, target);
		items.copyTo(target, 0);
		// Copying from index 0 overwrites slots 0 to 2 only, so b and c from the first copy stay
		// in slots 3 and 4.
		assertArrayEquals(new String[] { "a", "b", "c", "b", "c" }, target);
		try {
			// From index 3, three items would need slots 3 to 5, one past the end.
			items.copyTo(target, 3);
			fail("copied past the end");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void dictionaryAndGranuleLocks() {
		DictionaryER<String, Integer> dictionary = new DictionaryER<>();
		dictionary.put("a", 1);
		assertEquals(Integer.valueOf(1), dictionary.get("a"));
		assertTrue(dictionary.removeER("a"));
		assertNull(dictionary.get("a"));
		// Once removeER has taken the key out, remove reports false.
		assertFalse(dictionary.remove("a"));
		dictionary.put("b", 2);
		assertTrue(dictionary.remove("b"));
		// Remove reports true, yet the value can still be read afterwards; only removeER takes the
		// entry out.
		assertEquals(Integer.valueOf(2), dictionary.get("b"));
		assertTrue(dictionary.removeER("b"));
		assertNull(dictionary.get("b"));

		GranuleLocks<String> locks = new GranuleLocks<>();
		Object first = locks.lock("id");
		// Locking the same key twice returns the same object, so locks are counted per key.
		assertSame(first, locks.lock("id"));
		locks.unLock("id");
		// One unLock after two locks keeps the entry.
		assertTrue(locks.contains("id"));
		locks.unLock("id");
		assertFalse(locks.contains("id"));
		// The entry was dropped at count zero, so locking again creates a new object.
		assertNotSame(first, locks.lock("id"));
	}

	@Test
	public void nhelpAndSystemUtility() {
		// Bytes come out most significant first.
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xDC, (byte) 0xBA, (byte) 0x98 },
				NHelp.integer2Bytes(0xFEDCBA98));
		assertEquals(0xFEDCBA98, NHelp.bytes2Integer(NHelp.integer2Bytes(0xFEDCBA98)));
		// A one-byte array is read as the leading byte, giving 1 shifted left by 24.
		assertEquals(0x01000000, NHelp.bytes2Integer(new byte[] { 1 }));
		// 2500 ms ago yields 2 seconds, so the fraction is dropped, as long as the call returns
		// within half a second.
		assertEquals(2, NHelp.getNowTimeDifferSec(System.currentTimeMillis() - 2500));
		InetAddress local = NHelp.getLocalIpAddress();
		assertTrue(local == null || !local.isLoopbackAddress());

		assertTrue(SystemUtility.isNullOrEmpty(SystemUtility.EMPTY_GUID));
		assertTrue(SystemUtility.stringEquals("Abc", "aBC", true));
		assertFalse(SystemUtility.stringEquals("Abc", "aBC", false));

		assertSame(HttpUtility.getDefaultClientConnectionManager(), HttpUtility.getDefaultClientConnectionManager());
	}

	@Test
	public void httpBytesComeFromAPage() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		byte[] page = new byte[20000];
		Arrays.fill(page, (byte) 'p');
		server.createContext("/page", exchange -> {
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertArrayEquals(page, NHelp.getHttpBytes(base + "/page"));
			try {
				// The server has no context for this path and answers 404, which getHttpBytes must
				// raise as IOException.
				NHelp.getHttpBytes(base + "/missing");
				fail("no page");
			} catch (IOException expected) {
			}
		} finally {
			server.stop(0);
		}
	}
}
