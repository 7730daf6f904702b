/*
 * A growable circular-array FIFO: enqueue writes at mTail, dequeue reads at mHead, and both
 * indexes wrap modulo the array length, while mSize tells full from empty when the two meet. When
 * full, enqueue moves the items into a larger array in order, head first. Empty peek and dequeue
 * return null rather than throwing.
 */
package evratix.framework.collections;

import java.util.Arrays;

/// 表示对象的先进先出集合
/// </summary>
/// <typeparam name="E">队列中元素的类型</typeparam>
public class LiteQueue<E> {
	private static final int MIN_GROW = 4;
	/**
	 * Shared zero-length array, so empty queues and stacks allocate nothing until their first add;
	 * LiteStack uses it too.
	 */
	static final Object EMPTY_ARRAY[] = new Object[0];
	private int mSize;
	private int mHead;
	private int mTail;
	private Object[] mItems;

	public LiteQueue() {
		mItems = EMPTY_ARRAY;
	}

	public LiteQueue(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException();
		}
		mItems = new Object[capacity];
	}

	public void clear() {
		if (mSize > 0) {
			// head < tail means the items are contiguous; otherwise they wrap, including the full
			// case where head equals tail.
			if (mHead < mTail) {
				Arrays.fill(mItems, mHead, mHead + mSize, null);
			} else {
				Arrays.fill(mItems, mHead, mItems.length, null);
				Arrays.fill(mItems, 0, mTail, null);
			}

		}

		mHead = 0;
		mTail = 0;
		mSize = 0;
	}

	@SuppressWarnings("unchecked")
	public E dequeue() {
		if (mSize == 0) {
			return null;
		}

		E item = (E) mItems[mHead];

		// Clearing the slot drops the queue's reference so the item can be collected.
		mItems[mHead] = null;
		mHead = (mHead + 1) % mItems.length;
		mSize--;

		return item;
	}

	public void enqueue(E item) {
		int len = mItems.length;
		if (mSize == len) {
			// Doubles, but adds at least MIN_GROW: 0 becomes 4, 1 becomes 5, 8 becomes 16.
			int capacity = len << 1;

			if (capacity < (len + MIN_GROW)) {
				capacity = len + MIN_GROW;
			}

			setCapacity(capacity);
		}

		mItems[mTail] = item;
		mTail = (mTail + 1) % mItems.length;
		mSize++;
	}

	@SuppressWarnings("unchecked")
	public E peek() {
		if (mSize == 0) {
			return null;
		}

		return (E) mItems[mHead];
	}

	/// <summary>
	/// 获取队列中实际包含的元素数。
	/// </summary>
	public int size() {
		return mSize;
	}

	public int capacity() {
		return mItems.length;
	}

	private void setCapacity(int capacity) {
		Object[] destinationArray = new Object[capacity];
		if (mSize > 0) {
			if (mHead < mTail) {
				System.arraycopy(mItems, mHead, destinationArray, 0, mSize);
			} else {
				System.arraycopy(mItems, mHead, destinationArray, 0, mItems.length - mHead);
				System.arraycopy(mItems, 0, destinationArray, mItems.length - mHead, mTail);
			}
		}

		mItems = destinationArray;
		mHead = 0;
		// When the new array is exactly full, the next write wraps to slot 0.
		mTail = (mSize == capacity) ? 0 : mSize;
	}
}
