/*
 * Drives UdpService against the SocketPeer server, with JUnit's Parameterized runner running every
 * test once over UDP and once over TCP. start() creates one peer and one client per transport, all
 * tests share them, and the constructor picks the pair for its run. The tests cover answered
 * sends, including a 5000-byte command and a slow handler, switching between peers, one-way
 * messages and their 1280-byte limit, commands pushed by the peer, a timeout against a port nobody
 * listens on, and restarting the listeners. Because the queues and clients are static, a test that
 * reads a queue clears it before sending.
 */
package evratix.framework.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import evratix.framework.commonModel.NHelp;
import evratix.framework.commonModel.ThreadBinding;
import server.SocketPeer;

/**
 * Runs every exchange over UDP and over TCP against the stand-in peer.
 */
@RunWith(Parameterized.class)
public class UdpServiceTest {

	/**
	 * Sends fixed credentials, answers commands pushed by the peer with "pong <command> <data>",
	 * and queues one-way messages in oneWay for tests to poll.
	 */
	static class Client extends UdpService {
		final BlockingQueue<byte[]> oneWay = new LinkedBlockingQueue<>();

		Client() throws IOException {
		}

		@Override
		protected String getUid() {
			return "user";
		}

		@Override
		protected String getPwd() {
			return "secret";
		}

		@Override
		protected byte[] receiveCallbackDataHandle(IPEndPoint clientIpEndPoint, int commandType, byte[] receiveData) {
			return ("pong " + commandType + " " + new String(receiveData)).getBytes();
		}

		@Override
		protected void receiveCallbackDataHandleByNotState(IPEndPoint clientIpEndPoint, int commandType,
				byte[] receiveData) {
			oneWay.add(receiveData);
		}
	}

	static class TcpClient extends Client {
		TcpClient() throws IOException {
		}

		@Override
		protected SocketTypeEnum getSocketType() {
			return SocketTypeEnum.TCP;
		}
	}

	/** Answers command 2 with 3000 bytes and any other command with the data reversed, command 6 after 700 ms. */
	static byte[] answer(int commandType, byte[] data) {
		// Command 2 answers with 3000 bytes, which the peer splits into three packets of at most
		// 1280 bytes. Command 6 sleeps 700 ms, longer than the peer's 500 ms keep-alive period, so
		// at least one keep-alive packet reaches the client before the answer.
		if (commandType == 2) {
			return pattern(3000);
		}
		if (commandType == 6) {
			NHelp.threadSleep(700);
		}
		byte[] reversed = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			reversed[i] = data[data.length - 1 - i];
		}
		return reversed;
	}

	static byte[] pattern(int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// i * 7 is cut to a byte, so index 40 gives 280, stored as 24. The changing values
			// make a packet put in the wrong place show in the compared arrays.
			bytes[i] = (byte) (i * 7);
		}
		return bytes;
	}

	/**
	 * Every command data and every one-way message the peers received, in arrival order, shared by
	 * both peers and both runs.
	 */
	static final BlockingQueue<byte[]> sCommands = new LinkedBlockingQueue<>();
	static final BlockingQueue<byte[]> sOneWay = new LinkedBlockingQueue<>();
	static SocketPeer sUdpPeer;
	static SocketPeer sTcpPeer;
	static Client sUdpClient;
	static Client sTcpClient;

	@BeforeClass
	public static void start() throws IOException {
		SocketPeer.CommandHandler handler = (commandType, data) -> {
			sCommands.add(data);
			return answer(commandType, data);
		};
		SocketPeer.OneWayReceiver receiver = (commandType, data) -> sOneWay.add(data);
		sUdpPeer = new SocketPeer(SocketTypeEnum.UDP, handler, receiver);
		sTcpPeer = new SocketPeer(SocketTypeEnum.TCP, handler, receiver);
		sUdpClient = new Client();
		sTcpClient = new TcpClient();
	}

	@Parameters(name = "{0}")
	public static Collection<Object[]> socketTypes() {
		// Each row is one constructor argument; the name pattern labels the runs UDP and TCP.
		return Arrays.asList(new Object[][] { { SocketTypeEnum.UDP }, { SocketTypeEnum.TCP } });
	}

	private final SocketTypeEnum mType;
	private final SocketPeer mPeer;
	private final Client mClient;

	public UdpServiceTest(SocketTypeEnum type) {
		mType = type;
		mPeer = type == SocketTypeEnum.UDP ? sUdpPeer : sTcpPeer;
		mClient = type == SocketTypeEnum.UDP ? sUdpClient : sTcpClient;
	}

	/**
	 * send returns its monitoring at once, and waitComplete blocks until the exchange ends. The
	 * tests then read state, where 2 is asserted for an answered send and -1 for one that timed
	 * out.
	 */
	private UdpServiceSendMonitoring sendAndWait(int commandType, byte[] data) {
		UdpServiceSendMonitoring monitoring = mClient.send(mPeer.getEndPoint(), commandType, data);
		monitoring.waitComplete();
		return monitoring;
	}

	@Test
	public void sendCompletesWithThePeersAnswer() throws Exception {
		sCommands.clear();
		UdpServiceSendMonitoring small = sendAndWait(1, new byte[] { 1, 2, 3, 4, 5 });
		assertEquals(2, small.state);
		assertArrayEquals(new byte[] { 5, 4, 3, 2, 1 }, small.callbackData);

		UdpServiceSendMonitoring large = sendAndWait(2, pattern(5000));
		assertEquals(2, large.state);
		assertArrayEquals(pattern(3000), large.callbackData);
		// The first poll drops the command data from the small send above, so the second poll
		// checks that the peer gathered all 5000 bytes.
		sCommands.poll(1, TimeUnit.SECONDS);
		assertArrayEquals(pattern(5000), sCommands.poll(1, TimeUnit.SECONDS));

		// the peer's keep-alive packets while it works must not take the place of answer packets
		UdpServiceSendMonitoring slow = sendAndWait(6, pattern(3000));
		assertEquals(2, slow.state);
		// Once its sleep ends, command 6 answers like command 1, with the data reversed.
		assertArrayEquals(answer(1, pattern(3000)), slow.callbackData);
	}

	@Test
	public void sendsSwitchingBetweenPeersAnswerWithoutRetries() throws Exception {
		// A second peer on the same transport. Alternating between the two checks that the client
		// keeps each peer's exchange apart.
		SocketPeer other = new SocketPeer(mType, (commandType, data) -> answer(commandType, data), (commandType, data) -> {
		});
		try {
			for (int i = 0; i < 5; i++) {
				for (SocketPeer peer : new SocketPeer[] { other, mPeer }) {
					long started = System.currentTimeMillis();
					UdpServiceSendMonitoring monitoring = mClient.send(peer.getEndPoint(), 1, new byte[] { 1, 2 });
					monitoring.waitComplete();
					assertEquals(2, monitoring.state);
					// The 2000 ms bound fails any send that had to wait for a timeout.
					assertTrue(System.currentTimeMillis() - started < 2000);
				}
			}
		} finally {
			// Closing the extra peer's socket ends its receiving thread.
			other.stop();
		}
	}

	@Test
	public void oneWayMessagesReachThePeerUpToTheirLimit() throws Exception {
		sOneWay.clear();
		// The one-way message needs no answer; the peer's receiver adds its data to sOneWay.
		mClient.sendByNotState(mPeer.getEndPoint(), 3, "note".getBytes());
		assertEquals("note", new String(sOneWay.poll(5, TimeUnit.SECONDS)));

		try {
			mClient.sendByNotState(mPeer.getEndPoint(), 3, new byte[2000]);
			fail("2000 bytes sent one way");
		} catch (Exception e) {
			// The error message must name both the 2000 bytes sent and the 1280-byte limit.
			assertTrue(e.getMessage(), e.getMessage().contains("2000") && e.getMessage().contains("1280"));
		}
	}

	@Test
	public void peerCommandsReachTheService() throws Exception {
		// A first send makes this client the peer's last sender, which push and pushOneWay
		// address.
		assertEquals(2, sendAndWait(1, new byte[] { 9 }).state);

		assertEquals("pong 4 ping", new String(mPeer.push(4, "ping".getBytes(), 5000)));
		// 2600 bytes make the peer split the pushed command into three packets, which the client
		// must gather before it answers.
		String longCommand = "x".repeat(2600);
		assertEquals("pong 4 " + longCommand, new String(mPeer.push(4, longCommand.getBytes(), 5000)));

		mClient.oneWay.clear();
		// Sent with actType -2, so it reaches Client.oneWay without an answer.
		mPeer.pushOneWay(5, "news".getBytes());
		assertEquals("news", new String(mClient.oneWay.poll(5, TimeUnit.SECONDS)));
	}

	@Test
	public void sendWithNoPeerFailsAfterTheTimeout() throws Exception {
		// Binding a socket to a free port and closing it again gives a port where nothing listens
		// when the send is made.
		int port;
		if (mType == SocketTypeEnum.UDP) {
			try (DatagramSocket unused = new DatagramSocket()) {
				port = unused.getLocalPort();
			}
		} else {
			try (ServerSocket unused = new ServerSocket(0)) {
				port = unused.getLocalPort();
			}
		}
		// With a one-second timeout, the send must end in state -1 after at least 1000 ms and well
		// before 5000 ms.
		mClient.setTimeout(1000);
		try {
			long started = System.currentTimeMillis();
			UdpServiceSendMonitoring monitoring = mClient.send(new IPEndPoint(InetAddress.getByName("127.0.0.1"), port),
					1, new byte[] { 1 });
			monitoring.waitComplete();
			long elapsed = System.currentTimeMillis() - started;
			assertEquals(-1, monitoring.state);
			assertTrue("ended after " + elapsed + " ms", elapsed >= 1000 && elapsed < 5000);
		} finally {
			// Sets the shared client back to 8000 ms so later tests are not cut to one second.
			mClient.setTimeout(8000);
		}
	}

	@Test
	public void receivesAgainAfterFlushStart() throws Exception {
		// Each run restarts the UDP and TCP listeners, the queues and the timer 50 times in a row.
		for (int i = 0; i < 50; i++) {
			ThreadBinding.flushStart();
		}
		CountDownLatch timer = new CountDownLatch(1);
		// The latch shows that the timer still fires after the restarts; the send below shows that
		// the listeners still receive.
		NHelp.setTimerSchedule(task -> timer.countDown(), 10);
		assertTrue(timer.await(5, TimeUnit.SECONDS));

		assertEquals(2, sendAndWait(1, new byte[] { 1, 2 }).state);
	}
}
