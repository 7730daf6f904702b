/*
 * Keeps up to eight zeroed 2048-byte arrays for reuse: takeBuffer hands out a pooled array or
 * allocates a new one, and returnBuffer only takes back non-null arrays of exactly that length.
 */
package evratix.framework.io;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * byte数组池<br>
 * 用于提高处理更大尺寸的内存操作<br>
 * 现在最大值2048, 最大池大小8
 */
public class ByteArrayPool {

	/**
	 * 默认尺寸大小
	 */
	public final static int BUF_LENGTH = 2048;

	/**
	 * 最大池大小
	 */
	private static final int MAX_POOL_SIZE = 8;

	private static final Queue<byte[]> pool = new ArrayBlockingQueue<byte[]>(MAX_POOL_SIZE);

	public static byte[] takeBuffer() {
		byte[] result = null;

		synchronized (pool) {
			result = pool.poll();
		}

		if (result == null) {
			result = new byte[BUF_LENGTH];
		}

		return result;
	}

	public static void returnBuffer(byte[] buf) {
		if (buf == null) {
			return;
		}

		if (buf.length != BUF_LENGTH) {
			return;
		}

		synchronized (pool) {
			// The size and identity checks run under the same lock as the add, so the pool never
			// exceeds eight arrays or holds one array twice.
			if ((pool.size() < MAX_POOL_SIZE) && !pool.contains(buf)) {
				Arrays.fill(buf, 0, buf.length, (byte) 0);
				pool.add(buf);
			}
		}
	}
}
