/*
 * Decodes primitives, strings, GUIDs, dates and decimals from an IStream, with a BitConverter
 * turning raw bytes into values in its byte order (little-endian by default). Fixed-size values
 * are first gathered into one 16-byte scratch array by fillBuffer and then converted, so each read
 * overwrites the previous one's bytes. Strings are a 32-bit length followed by UTF-8 bytes, the
 * layout StreamBinaryWriter.writeUTF produces. Closing the reader closes the stream.
 */
package evratix.framework.io;

import java.math.BigDecimal;
import java.util.UUID;

import evratix.framework.system.BitConverter;
import evratix.framework.system.ByteOrder;
import evratix.framework.system.DateTime;
import evratix.framework.text.Encoding;

public class StreamBinaryReader implements IBinaryReader {

	private final IStream		mInput;
	private final BitConverter	mBitConverter;
	/**
	 * Scratch space for every fixed-size read; a length passed to fillBuffer beyond its 16 bytes
	 * would not fit.
	 */
	protected final byte[]		mBuffer	= new byte[16];

	public StreamBinaryReader(IStream input) {
		this(input, BitConverter.littleEndian);
	}

	public StreamBinaryReader(IStream input, BitConverter bitConverter) {
		if (input == null) {
			throw new NullPointerException("input");
		}
		if (bitConverter == null) {
			throw new NullPointerException("bitConverter");
		}
		mInput = input;
		mBitConverter = bitConverter;
	}

	@Override
	public boolean readBoolean() {
		fillBuffer(1);
		return mBitConverter.toBoolean(mBuffer, 0);
	}

	@Override
	public byte readByte() {
		int value = mInput.readByte();
		if (value == -1) {
			__Error.endOfStream();
		}
		return (byte) value;
	}

	@Override
	public int readBytes(byte[] buffer, int index, int count) {
		int offset = 0;
		int readLen = 0;
		do {
			readLen = mInput.read(buffer, index + offset, count - offset);
			if (readLen == 0) {
				return offset;
			}
			offset += readLen;
		} while (offset < count);
		return offset;
	}

	@Override
	public byte[] readBytes(int count) {
		if (count == 0) {
			return new byte[0];
		}
		byte[] buffer = new byte[count];
		int offset = 0;
		int readLen = 0;
		do {
			readLen = mInput.read(buffer, offset, count - offset);
			if (readLen == 0) {
				break;
			}
			offset += readLen;
		} while (offset < count);
		// Trims to what was actually read, so asking for 10 bytes with only 6 left yields a 6-byte
		// array.
		if (offset != buffer.length) {
			byte[] dst = new byte[offset];
			System.arraycopy(buffer, 0, dst, 0, offset);
			buffer = dst;
		}
		return buffer;
	}

	@Override
	public char readChar() {
		// The cast keeps the 16 bits unchanged, so a negative short maps back to the original
		// char.
		return (char) readInt16();
	}

	@Override
	public double readDouble() {
		return Double.longBitsToDouble(readInt64());
	}

	@Override
	public BigDecimal readDecimal() {
		fillBuffer(BitConverter.DECIMAL_BYTE_LEN);
		return mBitConverter.toDecimal(mBuffer, 0);
	}

	@Override
	public DateTime readDateTime() {
		fillBuffer(BitConverter.DATETIME_BYTE_LEN);
		return mBitConverter.toDateTime(mBuffer, 0);
	}

	@Override
	public float readSingle() {
		return Float.intBitsToFloat(readInt32());
	}

	@Override
	public short readInt16() {
		fillBuffer(BitConverter.INT16_BYTE_LEN);
		return mBitConverter.toInt16(mBuffer, 0);
	}

	@Override
	public int readInt32() {
		fillBuffer(BitConverter.INT32_BYTE_LEN);
		return mBitConverter.toInt32(mBuffer, 0);
	}

	@Override
	public long readInt64() {
		fillBuffer(BitConverter.INT64_BYTE_LEN);
		return mBitConverter.toInt64(mBuffer, 0);
	}

	@Override
	public String readUTF() {
		// A negative length is the writer's marker for a null string.
		int len = readInt32();
		if (len < 0) {
			return null;
		}
		return Encoding.utf8.getString(readBytes(len));
	}

	@Override
	public UUID readGuid() {
		fillBuffer(BitConverter.GUID_BYTE_LEN);
		return mBitConverter.toGuid(mBuffer, 0);
	}

	@Override
	public ByteOrder byteOrder() {
		return mBitConverter.byteOrder();
	}

	protected void dispose(boolean disposing) {
		if (disposing) {
			mInput.close();
		}
	}

	@Override
	public void dispose() {
		dispose(true);
	}

	@Override
	public void close() {
		dispose(true);
	}

	@Override
	public long available() {
		// Remaining bytes come from length minus position, so the stream must report both.
		long pos = mInput.getPosition();
		return mInput.getLength() - pos;
	}

	@Override
	public long skip(long offsetSkip) {
		return mInput.seek(offsetSkip, SeekOrigin.CURRENT);
	}

	/**
	 * Unlike readBytes, a short stream is an error here: if an int needs 4 bytes and the stream
	 * yields 3 and then 0, EndOfStreamException is thrown.
	 */
	protected void fillBuffer(int numBytes) {
		int offset = 0;
		int readLen = 0;
		do {
			readLen = mInput.read(mBuffer, offset, numBytes - offset);
			if (readLen == 0) {
				__Error.endOfStream();
			}
			offset += readLen;
		} while (offset < numBytes);
	}

}
