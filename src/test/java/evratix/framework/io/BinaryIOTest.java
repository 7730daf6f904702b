/*
 * Tests for the binary readers and writers. writeAll and readAll use one fixed value order and are
 * run in both byte orders through the stream-based and the java.io-based implementations, whose
 * bytes must match. Further tests cover read-only MemoryStream seeking, a finalized writer leaving
 * its stream open, the GUID byte layout of the little-endian converter, EndOfStreamException on
 * short input, and round trips and length checks of the UDP packet classes.
 */
package evratix.framework.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

import evratix.framework.system.BitConverter;
import evratix.framework.system.DateTime;
import evratix.framework.udp.SocketPecket;
import evratix.framework.udp.UdpServicePecket;

public class BinaryIOTest {

	static final UUID GUID = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
	static final BigDecimal DECIMAL = new BigDecimal("-1234.5678");
	static final DateTime DATE = new DateTime(2024, 3, 5, 7, 4, 9, 5);
	static final String TEXT = "h\u00e9llo \u4e16\u754c";

	/**
	 * readAll must read in exactly this order; changing one means changing the other.
	 */
	static void writeAll(IBinaryWriter writer) {
		writer.writeInt32(-123456);
		writer.writeInt64(1L << 40);
		writer.writeSingle(1.25f);
		writer.writeDouble(-2.5e10);
		writer.writeDecimal(DECIMAL);
		// A second decimal with a different sign and scale is read back too.
		writer.writeDecimal(new BigDecimal("12.34"));
		writer.writeDateTime(DATE);
		writer.writeGuid(GUID);
		writer.writeUTF(TEXT);
	}

	static void readAll(IBinaryReader reader) {
		assertEquals(-123456, reader.readInt32());
		assertEquals(1L << 40, reader.readInt64());
		assertEquals(1.25f, reader.readSingle(), 0f);
		assertEquals(-2.5e10, reader.readDouble(), 0d);
		assertEquals(DECIMAL, reader.readDecimal());
		assertEquals(new BigDecimal("12.34"), reader.readDecimal());
		assertEquals(DATE, reader.readDateTime());
		assertEquals(GUID, reader.readGuid());
		assertEquals(TEXT, reader.readUTF());
	}

	@Test
	public void valuesReadBackInBothByteOrders() {
		for (BitConverter converter : new BitConverter[] { BitConverter.littleEndian, BitConverter.bigEndian }) {
			MemoryStream memory = new MemoryStream();
			StreamBinaryWriter writer = new StreamBinaryWriter(memory, converter);
			writeAll(writer);
			// The trailing null string is checked only on the stream reader; the java.io output
			// below omits it.
			writer.writeUTF(null);
			byte[] bytes = memory.toByteArray();
			StreamBinaryReader reader = new StreamBinaryReader(new MemoryStream(bytes, 0, bytes.length), converter);
			readAll(reader);
			assertNull(reader.readUTF());

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writeAll(new OutputStreamBinaryWriter(out, converter));
			// The java.io writer must produce the same bytes without the trailing null string,
			// which therefore takes 4 bytes.
			assertArrayEquals(Arrays.copyOf(bytes, bytes.length - 4), out.toByteArray());
			readAll(new InputStreamBinaryReader(new ByteArrayInputStream(out.toByteArray()), converter));
		}
	}

	@Test
	public void readOnlyMemoryStreamsSeekButRefuseWrites() {
		MemoryStream readOnly = new MemoryStream(new byte[] { 1, 2, 3 }, false);
		assertFalse(readOnly.canWrite());
		assertTrue(readOnly.canSeek());
		// Seeking is allowed without write access; position 2 holds the value 3.
		readOnly.setPosition(2);
		assertEquals(3, readOnly.readByte());
	}

	@Test
	public void aDroppedWriterLeavesItsStreamOpen() throws InterruptedException {
		final boolean[] closed = { false };
		final boolean[] finalized = { false };
		ByteArrayOutputStream shared = new ByteArrayOutputStream() {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// The writer is never stored, so it becomes collectable right after writeInt32.
		new OutputStreamBinaryWriter(shared) {
			@Override
			protected void dispose(boolean disposing) {
				super.dispose(disposing);
				finalized[0] = true;
			}
		}.writeInt32(1);
		// Collection and finalization run up to 100 times with 10 ms pauses until dispose has been
		// called.
		for (int i = 0; i < 100 && !finalized[0]; i++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(10);
		}
		assertTrue(finalized[0]);
		// Finalizing the writer must not close the stream it wraps, while the 4 written bytes stay
		// in it.
		assertFalse(closed[0]);
		assertEquals(4, shared.size());
	}

	@Test
	public void guidsUseTheDotNetByteLayoutInLittleEndian() {
		// Little-endian layout: the first four bytes reversed, then two two-byte groups each
		// reversed, then the last eight in order.
		byte[] expected = { 0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66, (byte) 0x88, (byte) 0x99, (byte) 0xaa,
				(byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff };
		assertArrayEquals(expected, BitConverter.littleEndian.getBytes(GUID));
		assertEquals(GUID, BitConverter.littleEndian.toGuid(expected, 0));
	}

	@Test
	public void shortStreamsEndWithEndOfStreamException() {
		byte[] twoBytes = { 1, 2 };
		IBinaryReader[] readers = { new StreamBinaryReader(new MemoryStream(twoBytes, 0, 2)),
				new InputStreamBinaryReader(new ByteArrayInputStream(twoBytes)) };
		for (IBinaryReader reader : readers) {
			try {
				// Two bytes are not enough for the four an Int32 needs.
				reader.readInt32();
				throw new AssertionError("read past the end with " + reader.getClass().getSimpleName());
			} catch (EndOfStreamException expected) {
			}
		}
	}

	@Test
	public void packetsReadBackAndBadLengthsAreRefused() {
		SocketPecket socketPecket = new SocketPecket();
		socketPecket.udpUid = "user";
		socketPecket.id = GUID;
		socketPecket.actType = -1;
		socketPecket.commandType = 7;
		socketPecket.dataCount = 3;
		socketPecket.dataIndex = 2;
		socketPecket.dataLength = 4;
		socketPecket.data = new byte[] { 1, 2, 3, 4 };
		SocketPecket socketBack = new SocketPecket();
		// Fields left unset, such as udpPwd, come back as null.
		assertTrue(socketBack.deserialize(socketPecket.serialize()));
		assertEquals("user", socketBack.udpUid);
		assertNull(socketBack.udpPwd);
		assertEquals(GUID, socketBack.id);
		assertEquals(-1, socketBack.actType);
		assertEquals(7, socketBack.commandType);
		assertEquals(2, socketBack.dataIndex);
		assertArrayEquals(socketPecket.data, socketBack.data);

		UdpServicePecket udpPecket = new UdpServicePecket();
		udpPecket.udpPwd = "secret";
		udpPecket.id = GUID;
		udpPecket.dataCount = 1;
		udpPecket.dataLength = 2;
		udpPecket.data = new byte[] { 9, 8 };
		UdpServicePecket udpBack = new UdpServicePecket();
		assertTrue(udpBack.deserialize(udpPecket.serialize()));
		assertEquals("secret", udpBack.udpPwd);
		assertArrayEquals(new byte[] { 9, 8 }, udpBack.data);

		// A declared length larger than the two data bytes makes deserialize return false instead
		// of throwing.
		udpPecket.dataLength = 1000;
		assertFalse(new UdpServicePecket().deserialize(udpPecket.serialize()));
	}
}
