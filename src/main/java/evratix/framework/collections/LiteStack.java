/*
 * Array-backed LIFO stack: items sit in slots 0 to mSize-1, with the top at mSize-1. Empty peek
 * and pop return null rather than throwing.
 */
package evratix.framework.collections;

import java.util.Arrays;

public class LiteStack<E> {
	private static final int DEFAULT_SIZE = 4;

	private int mSize;
	private Object[] mItems;

	public LiteStack() {
		mItems = LiteQueue.EMPTY_ARRAY;

	}

	public LiteStack(int capacity) {

		if (capacity < 0) {
			throw new IllegalArgumentException();
		}
		mItems = new Object[capacity];
	}

	public void clear() {
		if (mSize > 0) {
			Arrays.fill(mItems, 0, mSize, null);
		}

		mSize = 0;
	}

	@SuppressWarnings("unchecked")
	public E peek() {
		if (mSize == 0) {
			return null;
		}

		return (E) mItems[mSize - 1];
	}

	@SuppressWarnings("unchecked")
	public E pop() {
		if (mSize == 0) {
			return null;
		}

		E item = (E) mItems[--mSize];
		// Nulling the vacated slot drops the stack's reference to the popped item.
		mItems[mSize] = null;
		return item;
	}

	public void push(E item) {
		int len = mItems.length;
		if (mSize == len) {
			// A full stack grows to 4 slots when empty, else doubles (4, 8, 16), copying the items
			// in order.
			Object[] destinationArray = new Object[(len == 0) ? DEFAULT_SIZE
					: (len << 1)];

			System.arraycopy(mItems, 0, destinationArray, 0, mSize);
			mItems = destinationArray;
		}

		mItems[mSize++] = item;
	}

	public int size() {
		return mSize;
	}

	public int capacity() {
		return mItems.length;
	}
}
