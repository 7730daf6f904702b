/*
 * An in-memory byte stream over one array, where mOrigin to mLength bounds the data, mPosition is
 * an absolute array index and mCapacity is the usable array end. The no-argument constructor
 * borrows a 2048-byte array from ByteArrayPool and can grow it; the array-based constructors wrap
 * the caller's array and cannot grow. Writes past mLength extend the length, growing through
 * ensureCapacity when allowed, and zero-fill any gap left by seeking past the end. Public
 * positions, lengths and capacity are reported relative to mOrigin, and close hands a pooled array
 * back and drops the reference.
 */
package evratix.framework.io;

import java.io.IOException;
import java.util.Arrays;

/**
 * 内存流
 * 
 * @filename evratix.framework.io.MemoryStream.java
 */
public class MemoryStream implements IStream {

	/**
	 * 初始最小容量
	 */
	private static final int MIN_CAPACITY = 256;

	/**
	 * 存储流的字节数组
	 */
	private byte[] mBuffer;

	/**
	 * 存储当前字节数组可以添加的最大容量
	 */
	private int mCapacity;

	/**
	 * 存储当前流是否可以扩展
	 */
	private boolean mExpandable;

	/**
	 * 存储当前流是否可写
	 */
	private boolean mWritable;

	/**
	 * 存储当前流是否可由字节数组表示
	 */
	private boolean mExposable;

	/**
	 * 存储当前流的起始索引位置相对于字节数组的起始边界的偏移量
	 */
	private int mOrigin;

	/**
	 * 存储当前流的位置
	 */
	private int mPosition;

	/**
	 * 存储当前流的数据长度
	 */
	private int mLength;

	/**
	 * 存储当前流是否打开
	 */
	private boolean mIsOpen;

	/**
	 * Set only by the no-argument constructor, so close never puts a caller's array into the pool.
	 */
	private boolean isPoolBytes = false;

	/**
	 * 初始化内存流
	 */
	public MemoryStream() {
		isPoolBytes = true;

		// mLength and mPosition keep their default 0; capacity is the pooled array's length.
		mBuffer = ByteArrayPool.takeBuffer();
		mCapacity = mBuffer.length;
		mExpandable = true;
		mWritable = true;
		mExposable = true;
		mOrigin = 0;

		mIsOpen = true;
	}

	/**
	 * 通过指定的字节数组初始化{@link MemoryStream}<br>
	 * 不可扩展
	 * 
	 * @param buffer
	 *            字节数组
	 * @param writable
	 *            是否可写
	 */
	public MemoryStream(byte[] buffer, boolean writable) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}

		mBuffer = buffer;
		// The whole array is the stream's data with position 0, and mExpandable stays false, so a
		// write beyond the array fails when capacity is asked to grow.
		mCapacity = mLength = buffer.length;
		mWritable = writable;
		mExposable = false;
		mOrigin = 0;
		mIsOpen = true;
	}

	/**
	 * 通过指定的字节数组域初始化{@link MemoryStream}<br>
	 * 默认可写
	 * 
	 * @param buffer
	 *            字节数组
	 * @param index
	 *            流中的起始偏移位置
	 * @param count
	 *            字节数组从偏移位置开始的字节总数
	 */
	public MemoryStream(byte[] buffer, int index, int count) {
		this(buffer, index, count, true, false);
	}

	/**
	 * 通过指定的字节数组域初始化{@link MemoryStream}<br>
	 * 可以指定是否可写
	 * 
	 * @param buffer
	 *            字节数组
	 * @param index
	 *            流中的起始偏移位置
	 * @param count
	 *            字节数组从偏移位置开始的字节总数
	 * @param writable
	 *            是否可写
	 */
	public MemoryStream(byte[] buffer, int index, int count, boolean writable) {
		this(buffer, index, count, writable, false);
	}

	/**
	 * 通过指定的字节数组域初始化{@link MemoryStream}
	 * 
	 * @param buffer
	 *            字节数组
	 * @param index
	 *            流中的起始偏移位置
	 * @param count
	 *            字节数组从偏移位置开始的字节总数
	 * @param writable
	 *            是否可写
	 * @param publiclyVisible
	 *            是否可通过 {@link #getBuffer()} 获取字节数组
	 */
	public MemoryStream(byte[] buffer, int index, int count, boolean writable,
			boolean publiclyVisible) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}

		if (index < 0) {
			throw new IllegalArgumentException("index");
		}

		if (count < 0) {
			throw new IllegalArgumentException("count");
		}

		if (buffer.length - index < count) {
			throw new IllegalArgumentException();
		}
		mBuffer = buffer;
		mPosition = index;
		mOrigin = index;
		// mLength and mCapacity are absolute ends: index 4 and count 10 give 14, while getLength
		// reports 10.
		mCapacity = mLength = index + count;
		mWritable = writable;
		mExposable = publiclyVisible;
		mExpandable = false;
		mIsOpen = true;
	}

	@Override
	public void dispose() {
		// Only flags change; the array stays in place, so toByteArray and getBuffer, which do no
		// open check, still reach it.
		mIsOpen = false;
		mWritable = false;
		mExpandable = false;
	}

	@Override
	public void close() {
		dispose();

		if (isPoolBytes) {
			// Nulling the reference stops this stream touching the array after another stream
			// takes it from the pool.
			ByteArrayPool.returnBuffer(mBuffer);
			mBuffer = null;
		}
	}

	@Override
	public void flush() {
		// do nothing
	}

	@Override
	public int read(byte[] buffer, int index, int count) {
		openCheck();

		if (buffer == null) {
			throw new IllegalArgumentException("buffer");
		}

		if (index < 0) {
			throw new IllegalArgumentException("index");
		}

		if (count < 0) {
			throw new IllegalArgumentException("count");
		}

		if (buffer.length - index < count) {
			throw new IllegalArgumentException();
		}

		// Bytes left from the position, capped at count; a position at or past the end returns 0.
		int readLen = mLength - mPosition;
		if (readLen > count) {
			readLen = count;
		}

		if (readLen <= 0) {
			return 0;
		}

		// Copies of up to 8 bytes use a loop, longer ones System.arraycopy; both give the same
		// bytes.
		if (readLen <= 8) {
			int tempReadLen = readLen;
			while (--tempReadLen >= 0) {
				buffer[index + tempReadLen] = mBuffer[mPosition + tempReadLen];
			}
		} else {
			System.arraycopy(mBuffer, mPosition, buffer, index, readLen);
		}

		mPosition += readLen;
		return readLen;
	}

	@Override
	public int readByte() {
		openCheck();

		if (mPosition >= mLength) {
			return -1;
		}

		// Masking returns 0..255 so that -1 alone means end of stream.
		return mBuffer[mPosition++] & 0xFF;
	}

	@Override
	public void write(byte[] buffer, int index, int count) {
		openCheck();

		if (!mWritable) {
			__Error.streamIsReadOnly();
		}

		if (buffer == null) {
			throw new NullPointerException("buffer");
		}

		if (index < 0) {
			throw new ArrayIndexOutOfBoundsException("offset");
		}

		if (count < 0) {
			throw new ArrayIndexOutOfBoundsException("count");
		}

		if (buffer.length - index < count) {
			throw new ArrayIndexOutOfBoundsException();
		}

		int writeLen = mPosition + count;

		// writeLen is the absolute end of the write; a negative value means mPosition + count
		// overflowed int.
		if (writeLen < 0) {
			throw new ArrayIndexOutOfBoundsException();
		}

		if (writeLen > mLength) {
			ensureCapacity(writeLen);
			// A gap exists when the position was moved past the end; after a reallocation the new
			// array is already zero beyond the old length, so filling is skipped. Example: length
			// 10, position 15, writing 3 zeroes 10..17, copies into 15..17, and sets length 18.
			boolean clearGap = mPosition > mLength;
			if ((writeLen > mCapacity) && ensureCapacity(writeLen)) {
				clearGap = false;
			}

			if (clearGap) {
				Arrays.fill(mBuffer, mLength, writeLen, (byte) 0);
			}

			mLength = writeLen;
		}

		if (count <= 8) {
			int i = count;
			while (--i >= 0) {
				mBuffer[mPosition + i] = buffer[index + i];
			}
		} else {
			System.arraycopy(buffer, index, mBuffer, mPosition, count);
		}

		mPosition = writeLen;
	}

	@Override
	public void writeByte(byte value) {
		openCheck();

		if (!mWritable) {
			__Error.streamIsReadOnly();
		}

		if (mPosition >= mLength) {
			int newLength = mPosition + 1;
			// Same gap handling as write, for a single byte.
			boolean clearGap = mPosition > mLength;

			if ((newLength >= mCapacity) && ensureCapacity(newLength)) {
				clearGap = false;
			}

			if (clearGap) {
				Arrays.fill(mBuffer, mLength, newLength, (byte) 0);
			}

			mLength = newLength;
		}

		mBuffer[mPosition++] = value;
	}

	@Override
	public long seek(long offset, SeekOrigin origin) {
		openCheck();

		// Offsets above the int range are rejected; each origin checks that the result is not
		// before mOrigin, while seeking past the end is allowed and a later write zero-fills the
		// gap.
		if (offset > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("offset");
		}

		switch (origin) {
		case BEGIN:
			if (offset < 0) {
				throw new IndexOutOfBoundsException("offset");
			}

			// BEGIN counts from mOrigin: origin 4 and offset 3 give array index 7.
			mPosition = mOrigin + (int) offset;
			break;

		case CURRENT:
			if ((offset + mPosition) < mOrigin) {
				throw new IndexOutOfBoundsException("offset");
			}

			mPosition += (int) offset;
			break;

		case END:
			if ((mLength + offset) < mOrigin) {
				throw new IndexOutOfBoundsException("offset");
			}

			mPosition = mLength + (int) offset;
			break;

		default:
			throw new IllegalArgumentException("offset");
		}

		return mPosition;
	}

	@Override
	public long getLength() {
		openCheck();

		return mLength - mOrigin;
	}

	@Override
	public void setLength(long value) {
		if (!mWritable) {
			__Error.streamIsReadOnly();
		}

		if (value > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("value");
		}

		if (value < 0 || value > Integer.MAX_VALUE - mOrigin) {
			throw new IllegalArgumentException("value");
		}

		// newValue is absolute; growing in place zeroes stale bytes from the old length, while a
		// reallocated array is already zero there. Shrinking pulls the position back to the new
		// end.
		int newValue = mOrigin + (int) value;
		if ((!ensureCapacity(newValue)) && (newValue > mLength)) {
			Arrays.fill(mBuffer, mLength, newValue, (byte) 0);
		}

		mLength = newValue;
		if (mPosition > newValue) {
			mPosition = newValue;
		}
	}

	@Override
	public long getPosition() {
		openCheck();

		return mPosition - mOrigin;
	}

	@Override
	public void setPosition(long value) {
		openCheck();

		if (value < 0) {
			throw new IllegalArgumentException("value");
		}

		if (value > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("value");
		}

		mPosition = mOrigin + (int) value;
	}

	@Override
	public boolean canRead() {
		return mIsOpen;
	}

	@Override
	public boolean canWrite() {
		return mIsOpen && mWritable;
	}

	@Override
	public boolean canSeek() {
		return mIsOpen;
	}

	/**
	 * 数据是否可以导出到字节数组
	 * 
	 * @return true，可以使用 {@link #getBuffer()} false，不可使用{@link #getBuffer()}
	 */
	public boolean canExposable() {
		return mExposable;
	}

	/**
	 * {@link MemoryStream}转换成字节数组<br>
	 * <br>
	 * 即使{@link #canExposable()}为false, 也能执行该方法
	 * 
	 * @return 字节数组
	 */
	public byte[] toByteArray() {
		// Copies only mOrigin..mLength, whatever the position and whether or not the array is
		// exposable.
		byte[] dst = new byte[mLength - mOrigin];
		System.arraycopy(mBuffer, mOrigin, dst, 0, mLength - mOrigin);

		return dst;
	}

	/**
	 * 获取字节数组<br>
	 * <br>
	 * {@link #canExposable()}为false, 不能执行该方法<br>
	 * <br>
	 * 在{@link MemoryStream}任何操作之后，可能会导致字节被重新定位，数组引用可能发生更改,
	 * {@link #getPosition()}，<br>
	 * 字节数组可能不同步，需要重新得到字节数组
	 * 
	 * @return 字节数组
	 */
	public byte[] getBuffer() {
		if (!mExposable) {
			throw new StreamException();
		}

		// The live array is returned, including bytes before mOrigin and beyond mLength.
		return mBuffer;
	}

	/**
	 * 返回当前流可以写入的最大字节数
	 * 
	 * @return
	 */
	public int capacity() {
		openCheck();

		return mCapacity - mOrigin;
	}

	/**
	 * 设置当前流可以写入的最大字节数
	 * 
	 * @param capacity
	 *            最大字节数
	 */
	public void capacity(int capacity) {
		openCheck();

		// The argument is an absolute array size compared with mCapacity and mLength; a stream
		// that cannot expand throws StreamException for any change, and 0 is only accepted when
		// mLength is 0.
		if (capacity != mCapacity) {
			if (!mExpandable) {
				throw new StreamException();
			}

			if (capacity < mLength) {
				throw new IllegalArgumentException("capacity");
			}

			if (capacity > 0) {
				byte[] dst = new byte[capacity];
				if (mLength > 0) {
					// Copying from index 0 keeps any bytes before mOrigin at the same indices.
					System.arraycopy(mBuffer, 0, dst, 0, mLength);
				}

				mBuffer = dst;
			} else {
				mBuffer = null;
			}

			mCapacity = capacity;
		}
	}

	/**
	 * 将整个内存流的内容写入另一个流
	 * 
	 * @param output
	 *            目标流
	 */
	public void writeTo(IStream output) {
		openCheck();
		if (output == null) {
			throw new NullPointerException("output");
		}

		// Writes the whole data range from mOrigin, regardless of the current position.
		output.write(mBuffer, mOrigin, mLength - mOrigin);
	}

	/**
	 * 将整个内存流的内容写入另一个流
	 * 
	 * @param output
	 *            目标流
	 */
	public void writeTo(java.io.OutputStream output) {
		openCheck();
		if (output == null) {
			throw new NullPointerException("output");
		}

		try {
			output.write(mBuffer, mOrigin, mLength - mOrigin);
		} catch (java.io.EOFException e) {
			__Error.endOfStream();
		} catch (IOException e) {
			__Error.errorOfStream(e);
		}
	}

	/**
	 * 打开验证
	 */
	private final void openCheck() {
		if (!mIsOpen) {
			__Error.streamIsClosed();
		}
	}

	/**
	 * 确保能有指定大小的存储空间
	 * <p>
	 * 如果当前存储空间里无法提供指定大小的存储空间时， 将会自动进行扩容。 通常会扩充大于指定大小的存储空间， 以方便下次的数据写入。
	 * 
	 * @param value
	 *            需要的最小存储空间
	 * @return true 有扩容 false 无扩容
	 */
	private final boolean ensureCapacity(int value) {
		if (value < 0) {
			throw new IndexOutOfBoundsException("value");
		}

		if (value <= mCapacity) {
			return false;
		}

		// The new size is the largest of the need, 256 and double the old capacity: capacity 2048
		// needing 2100 gets 4096, needing 5000 gets 5000.
		int newCapactity = value;
		if (newCapactity < MIN_CAPACITY) {
			newCapactity = MIN_CAPACITY;
		}
		if (newCapactity < (mCapacity << 1)) {
			newCapactity = mCapacity << 1;
		}

		// capacity throws StreamException on a stream that cannot expand, so wrapped arrays never
		// grow.
		capacity(newCapactity);
		return true;
	}
}
