/*
 * Writes primitives to a java.io.OutputStream as the counterpart of InputStreamBinaryReader.
 * Fixed-size values are encoded by the BitConverter into the shared 16-byte mBuffer and written
 * from offset 0, while char, float and double reuse the integer writers. Strings are written as an
 * Int32 UTF-8 byte count followed by the bytes, encoded through a 256-byte buffer that is created
 * on first use. Each write goes straight to the wrapped stream with IO failures handed to __Error;
 * flush forwards to it, and close or dispose close it at most once.
 */
package evratix.framework.io;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.UUID;

import evratix.framework.system.BitConverter;
import evratix.framework.system.ByteOrder;
import evratix.framework.system.DateTime;
import evratix.framework.text.Encoding;

/**
 * 以特定的{@link OutputStream} <br>
 * 按特定编码写入 原语值和String
 * 
 * @filename evratix.framework.io.OutputStreamBinaryWriter.java
 */
public class OutputStreamBinaryWriter implements IBinaryWriter {

	/**
	 * Size of the string scratch buffer; strings whose encoded form is longer are written in
	 * pieces.
	 */
	private static final int LARGE_BYTE_BUFFER_SIZE = 256;

	/**
	 * 释放标识
	 */
	protected boolean mIsDisposed;

	/**
	 * 底层流
	 */
	private final OutputStream mOutput;

	private final BitConverter mBitConverter;

	/**
	 * 临时缓存一次最多可容纳的字符数
	 */
	private int mMaxChars;

	/**
	 * 内部存储
	 */
	protected final byte[] mBuffer = new byte[16];

	/**
	 * String转换为bytes时所需的临时缓存
	 */
	protected byte[] mLargeByteBuffer;

	/**
	 * 初识化
	 * 
	 * @param output
	 *            目标流
	 */
	public OutputStreamBinaryWriter(OutputStream output) {
		// Little-endian default, matching the reader's default constructor.
		this(output, BitConverter.littleEndian);
	}

	/**
	 * 初识化
	 * 
	 * @param output
	 *            目标流
	 * @param bitConverter
	 *            byte order
	 */
	public OutputStreamBinaryWriter(OutputStream output,
			BitConverter bitConverter) {
		if (output == null) {
			throw new NullPointerException("input");
		}
		if (bitConverter == null) {
			throw new NullPointerException("bitConverter");
		}
		mOutput = output;
		mBitConverter = bitConverter;
	}

	@Override
	public void writeBoolean(boolean value) {

		writeByte(value ? (byte) 1 : (byte) 0);
	}

	@Override
	public void writeByte(byte value) {

		try {
			// OutputStream.write(int) writes the low 8 bits, so negative byte values are written
			// unchanged.
			mOutput.write(value);
		} catch (java.io.EOFException e) {
			__Error.endOfStream();
		} catch (IOException e) {
			__Error.errorOfStream(e);
		}
	}

	@Override
	public void writeBytes(byte[] buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}

		writeBytes(buffer, 0, buffer.length);
	}

	@Override
	public void writeBytes(byte[] buffer, int index, int count) {

		try {
			mOutput.write(buffer, index, count);
		} catch (java.io.EOFException e) {
			__Error.endOfStream();
		} catch (IOException e) {
			__Error.errorOfStream(e);
		}
	}

	@Override
	public void writeChar(char value) {
		writeInt16((short) value);
	}

	@Override
	public void writeDouble(double value) {
		writeInt64(Double.doubleToLongBits(value));
	}

	@Override
	public void writeDateTime(DateTime value) {
		// mBuffer is the scratch space for every fixed-size write, so one writer must not be used
		// by several threads at once.
		mBitConverter.getBytes(mBuffer, 0, value);
		writeBytes(mBuffer, 0, BitConverter.DATETIME_BYTE_LEN);
	}

	@Override
	public void writeSingle(float value) {
		writeInt32(Float.floatToIntBits(value));
	}

	@Override
	public void writeDecimal(BigDecimal value) {
		mBitConverter.getBytes(mBuffer, 0, value);
		writeBytes(mBuffer, 0, BitConverter.DECIMAL_BYTE_LEN);
	}

	@Override
	public void writeInt16(short value) {
		mBitConverter.getBytes(mBuffer, 0, value);
		writeBytes(mBuffer, 0, BitConverter.INT16_BYTE_LEN);
	}

	@Override
	public void writeInt32(int value) {
		mBitConverter.getBytes(mBuffer, 0, value);
		writeBytes(mBuffer, 0, BitConverter.INT32_BYTE_LEN);
	}

	@Override
	public void writeInt64(long value) {
		mBitConverter.getBytes(mBuffer, 0, value);
		writeBytes(mBuffer, 0, BitConverter.INT64_BYTE_LEN);
	}

	@Override
	public void writeGuid(UUID value) {
		mBitConverter.getBytes(mBuffer, 0, value);
		writeBytes(mBuffer, 0, BitConverter.GUID_BYTE_LEN);
	}

	@Override
	public void writeUTF(String value) {

		Encoding utf8 = Encoding.utf8;

		// The prefix is the UTF-8 byte count, not the char count, which is what readUTF reads
		// back.
		int byteCount = utf8.getByteCount(value);

		writeInt32(byteCount);

		// An empty string writes only a zero prefix and leaves the scratch buffer unallocated.
		if (byteCount <= 0) {
			return;
		}

		if (mLargeByteBuffer == null) {
			mLargeByteBuffer = new byte[LARGE_BYTE_BUFFER_SIZE];
			// The chunk size in chars is the buffer size divided by utf8.getMaxByteCount(1),
			// computed once with the buffer.
			this.mMaxChars = LARGE_BYTE_BUFFER_SIZE
					/ utf8.getMaxByteCount(1);
		}

		if (byteCount > LARGE_BYTE_BUFFER_SIZE) {

			// 字符串过长时按 mMaxChars 个字符分段编码写入
			int charOffset = 0;
			int charCount;

			// i is the number of chars still to write; each pass encodes at most mMaxChars of them
			// and writes the bytes that getBytes reports.
			for (int i = value.length(); i > 0; i -= charCount) {
				if (i > this.mMaxChars) {
					charCount = this.mMaxChars;
				} else {
					charCount = i;
				}

				int writeByteCount = utf8.getBytes(value, charOffset, charCount,
						mLargeByteBuffer, 0);

				writeBytes(mLargeByteBuffer, 0, writeByteCount);

				charOffset += charCount;
			}
		} else {
			// The whole string fits in the buffer, so it is encoded once and exactly byteCount
			// bytes are written.
			utf8.getBytes(value, 0, value.length(), mLargeByteBuffer, 0);

			writeBytes(mLargeByteBuffer, 0, byteCount);
		}
	}

	@Override
	public ByteOrder byteOrder() {

		return mBitConverter.byteOrder();
	}

	@Override
	protected final void finalize() throws Throwable {
		dispose(false);
	}

	/**
	 * Runs once, from close or dispose; it closes the wrapped OutputStream, so closing this writer
	 * also closes a stream shared with other code. The finalizer leaves the stream open.
	 */
	protected void dispose(boolean disposing) {

		if (!mIsDisposed && disposing) {
			mIsDisposed = true;

			try {
				mOutput.close();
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
	public void flush() {

		try {
			// Only the wrapped stream is flushed; this writer keeps no pending output of its own.
			mOutput.flush();
		} catch (java.io.EOFException e) {
			__Error.endOfStream();
		} catch (IOException e) {
			__Error.errorOfStream(e);
		}
	}

}
