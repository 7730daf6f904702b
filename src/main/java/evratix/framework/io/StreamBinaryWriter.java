/*
 * Encodes primitives, strings, GUIDs, dates and decimals onto an IStream in the layout
 * StreamBinaryReader reads. Fixed-size values are written by the BitConverter into a 16-byte
 * scratch array, and then the matching number of bytes is sent to the stream. Strings go out as a
 * 32-bit UTF-8 byte count (-1 for null) followed by the bytes, encoded through a lazily made
 * 256-byte buffer. Closing or disposing the writer closes the stream.
 */
package evratix.framework.io;

import java.math.BigDecimal;
import java.util.UUID;

import evratix.framework.system.BitConverter;
import evratix.framework.system.ByteOrder;
import evratix.framework.system.DateTime;
import evratix.framework.text.Encoding;

public class StreamBinaryWriter implements IBinaryWriter {

	private static final int	LARGE_BYTE_BUFFER_SIZE	= 256;
	private final IStream		mOutput;
	/**
	 * How many chars can be encoded into mLargeByteBuffer in one go without overflowing it; set
	 * together with that buffer.
	 */
	private int					mMaxChars;
	private final BitConverter	mBitConverter;
	protected final byte[]		mBuffer				= new byte[16];
	/**
	 * Created on the first non-empty string and reused afterwards; long strings pass through it in
	 * pieces.
	 */
	protected byte[]			mLargeByteBuffer;

	public StreamBinaryWriter(IStream output) {
		this(output, BitConverter.littleEndian);
	}

	public StreamBinaryWriter(IStream output, BitConverter bitConverter) {
		if (output == null) {
			throw new NullPointerException("output");
		}
		if (bitConverter == null) {
			throw new NullPointerException("bitConverter");
		}
		mOutput = output;
		mBitConverter = bitConverter;
	}

	@Override
	public void writeBoolean(boolean value) {
		// Written directly as 1 or 0 rather than through the BitConverter.
		mOutput.writeByte((byte) (value ? 1 : 0));
	}

	@Override
	public void writeByte(byte value) {
		mOutput.writeByte(value);
	}

	@Override
	public void writeBytes(byte[] buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		mOutput.write(buffer, 0, buffer.length);
	}

	@Override
	public void writeBytes(byte[] buffer, int index, int count) {
		mOutput.write(buffer, index, count);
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
		mBitConverter.getBytes(mBuffer, 0, value);
		mOutput.write(mBuffer, 0, BitConverter.DATETIME_BYTE_LEN);
	}

	@Override
	public void writeSingle(float value) {
		writeInt32(Float.floatToIntBits(value));
	}

	@Override
	public void writeDecimal(BigDecimal value) {
		mBitConverter.getBytes(mBuffer, 0, value);
		mOutput.write(mBuffer, 0, BitConverter.DECIMAL_BYTE_LEN);
	}

	@Override
	public void writeInt16(short value) {
		mBitConverter.getBytes(mBuffer, 0, value);
		mOutput.write(mBuffer, 0, BitConverter.INT16_BYTE_LEN);
	}

	@Override
	public void writeInt32(int value) {
		mBitConverter.getBytes(mBuffer, 0, value);
		mOutput.write(mBuffer, 0, BitConverter.INT32_BYTE_LEN);
	}

	@Override
	public void writeInt64(long value) {
		mBitConverter.getBytes(mBuffer, 0, value);
		mOutput.write(mBuffer, 0, BitConverter.INT64_BYTE_LEN);
	}

	@Override
	public void writeGuid(UUID value) {
		mBitConverter.getBytes(mBuffer, 0, value);
		mOutput.write(mBuffer, 0, BitConverter.GUID_BYTE_LEN);
	}

	@Override
	public void writeUTF(String value) {
		if (value == null) {
			writeInt32(-1);
		} else {
			Encoding utf8 = Encoding.utf8;
			int byteCount = utf8.getByteCount(value);
			// The prefix is the byte count, not the char count, so the reader knows how many bytes
			// to take.
			writeInt32(byteCount);
			if (byteCount <= 0) {
				return;
			}
			if (mLargeByteBuffer == null) {
				mLargeByteBuffer = new byte[LARGE_BYTE_BUFFER_SIZE];
				// Dividing by the worst-case bytes per char bounds each chunk: if that worst case
				// were 3, mMaxChars would be 85, and 85 chars never exceed 255 bytes.
				mMaxChars = LARGE_BYTE_BUFFER_SIZE / utf8.getMaxByteCount(1);
			}
			if (byteCount > LARGE_BYTE_BUFFER_SIZE) {
				// encode in chunks of characters that always fit the buffer
				int charOffset = 0;
				for (int len = value.length(), charCount; len > 0; len -= charCount) {
					if (len > mMaxChars) {
						charCount = mMaxChars;
					} else {
						charCount = len;
					}
					int writeByteCount = utf8.getBytes(
							value,
							charOffset,
							charCount,
							mLargeByteBuffer,
							0);
					// Uses the byte count returned for this chunk, since chunk sizes vary with the
					// characters it holds.
					mOutput.write(mLargeByteBuffer, 0, writeByteCount);
					charOffset += charCount;
				}
			} else {
				// The whole string fits, so it is encoded once without chunking.
				utf8.getBytes(value, 0, value.length(), mLargeByteBuffer, 0);
				mOutput.write(mLargeByteBuffer, 0, byteCount);
			}
		}
	}

	@Override
	public ByteOrder byteOrder() {
		return mBitConverter.byteOrder();
	}

	protected void dispose(boolean disposing) {
		if (disposing) {
			mOutput.close();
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
		mOutput.flush();
	}

}
