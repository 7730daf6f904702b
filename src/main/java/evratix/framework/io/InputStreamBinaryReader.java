/*
 * Reads primitives from a java.io.InputStream, decoding each fixed-size value through the given
 * BitConverter, which is little-endian unless another is passed. Fixed-size reads call fillBuffer
 * to gather exactly the needed bytes into the 16-byte mBuffer and then convert from offset 0;
 * char, float and double reuse the integer readers. Byte arrays and UTF strings use looping reads
 * that accept a short result at end of stream. IO failures are handed to __Error, and close,
 * dispose and the finalizer all close the wrapped stream at most once.
 */
package evratix.framework.io;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.UUID;

import evratix.framework.system.BitConverter;
import evratix.framework.system.ByteOrder;
import evratix.framework.system.DateTime;
import evratix.framework.text.Encoding;

/**
 * 以特定的<see cref="java.io.InputStream" />将基元读取到流中，并按特定的编码读取字符串
 * 
 * @filename evratix.framework.io.InputStreamBinaryReader.java
 */
public class InputStreamBinaryReader implements IBinaryReader {

	/**
	 * 底层流
	 */
	private final InputStream mInput;
	private final BitConverter mBitConverter;

	/**
	 * 释放标识
	 */
	protected boolean mIsDisposed;

	/**
	 * 内部存储
	 */
	protected final byte[] mBuffer = new byte[16];

	/**
	 * Little-endian default, the same as the writer's default constructor, so default-built pairs
	 * read back what was written.
	 */
	public InputStreamBinaryReader(InputStream input) {
		this(input, BitConverter.littleEndian);
	}

	/**
	 * 初始化
	 * 
	 * @param input
	 *            {@link InputStream}
	 * @param bitConverter
	 *            特定流的字节序
	 */
	public InputStreamBinaryReader(InputStream input, BitConverter bitConverter) {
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

		int value = -1;
		try {
			// InputStream.read yields 0..255 or -1 at end; the byte cast turns 128..255 into
			// negatives, e.g. 200 becomes -56.
			if ((value = mInput.read()) == -1) {
				__Error.endOfStream();
			}
		} catch (java.io.EOFException e) {
			__Error.endOfStream();
			return -1;
		} catch (IOException e) {
			__Error.errorOfStream(e);

			return -1;
		}

		return (byte) value;
	}

	@Override
	public int readBytes(byte[] buffer, int index, int count) {
		int offset = 0;
		int readLen = 0;

		try {
			do {
				// Keeps reading until count bytes arrive or read returns 0 or -1, and returns how
				// many were read, which can be fewer than count with no end-of-stream report;
				// count 0 returns 0.
				readLen = mInput.read(buffer, index + offset, count - offset);
				if (readLen <= 0) {
					break;
				}
				offset += readLen;
			} while (offset < count);
		} catch (java.io.EOFException e) {
			__Error.endOfStream();
		} catch (IOException e) {
			__Error.errorOfStream(e);
		}
		return offset;
	}

	@Override
	public byte[] readBytes(int count) {

		if (count < 0) {
			throw new IllegalArgumentException("count");
		}

		if (count == 0) {
			return new byte[0];
		}

		// The first array is at most 2048 bytes, so a large requested count is not allocated up
		// front; count 5000 grows 2048 to 4096 to 5000 as data arrives.
		byte[] buffer = new byte[Math.min(count, ByteArrayPool.BUF_LENGTH)];
		int offset = 0;
		int readLen = 0;

		try {
			do {
				if (offset == buffer.length) {
					// Doubling in long avoids int overflow for lengths above 2^30, and the result
					// is capped at count.
					int newLength = (int) Math.min(count, (long) buffer.length << 1);
					buffer = Arrays.copyOf(buffer, newLength);
				}
				readLen = mInput.read(buffer, offset, buffer.length - offset);
				if (readLen <= 0) {
					break;
				}
				offset += readLen;
			} while (offset < count);
		} catch (java.io.EOFException e) {
			__Error.endOfStream();
		} catch (IOException e) {
			__Error.errorOfStream(e);
		}

		// Trims to what was actually read, e.g. a stream ending after 3000 of 5000 requested bytes
		// gives a 3000-byte array.
		if (offset != buffer.length) {
			byte[] dst = new byte[offset];
			System.arraycopy(buffer, 0, dst, 0, offset);
			buffer = dst;
		}

		return buffer;
	}

	@Override
	public char readChar() {
		// A char is read as the same two bytes as an Int16, so it follows the converter's byte
		// order.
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
		// The prefix is the UTF-8 byte count, as OutputStreamBinaryWriter.writeUTF writes it; a
		// negative value makes readBytes throw IllegalArgumentException, and a truncated stream
		// decodes the shorter array it gets.
		int len = readInt32();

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

	@Override
	protected final void finalize() throws Throwable {
		// dispose ignores the flag here, so a reader that is never closed still closes the wrapped
		// stream when finalized.
		dispose(false);
	}

	protected void dispose(boolean disposing) {

		// The flag makes repeated close or dispose calls do nothing.
		if (!mIsDisposed) {
			mIsDisposed = true;

			try {
				mInput.close();
			} catch (java.io.EOFException e) {
				__Error.endOfStream();
			} catch (IOException e) {
				__Error.errorOfStream(e);
			}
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
		try {
			return mInput.available();
		} catch (java.io.EOFException e) {
			__Error.endOfStream();
		} catch (IOException e) {
			__Error.errorOfStream(e);
		}

		// Reached only after an IOException was handed to __Error.
		return 0;
	}

	@Override
	public long skip(long offsetSkip) {
		try {
			return mInput.skip(offsetSkip);
		} catch (java.io.EOFException e) {
			__Error.endOfStream();
		} catch (IOException e) {
			__Error.errorOfStream(e);
		}

		return 0;
	}

	/**
	 * 填充
	 * 
	 * @param numBytes
	 *            填充字节数
	 */
	protected void fillBuffer(int numBytes) {

		int offset = 0;
		int readLen = 0;
		try {
			do {
				// numBytes must not exceed mBuffer's 16 bytes; the loop is needed because
				// InputStream.read may return fewer bytes than asked.
				readLen = mInput.read(mBuffer, offset, numBytes - offset);
				// InputStream.read gives -1 at the end of the stream.
				if (readLen <= 0) {
					__Error.endOfStream();
				}
				offset += readLen;
			} while (offset < numBytes);
		} catch (java.io.EOFException e) {
			__Error.endOfStream();
		} catch (IOException e) {
			__Error.errorOfStream(e);
		}
	}
}
