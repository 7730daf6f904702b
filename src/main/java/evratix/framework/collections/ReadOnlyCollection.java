package evratix.framework.collections;

import java.util.Iterator;
import java.util.List;

/**
 * Wraps the given list without copying it, so later changes to that list show through.
 */
public class ReadOnlyCollection<T> implements IReadOnlyCollection<T> {
	private final List<T> mItems;

	public ReadOnlyCollection(List<T> items) {
		if (items == null) {
			throw new NullPointerException("items");
		}

		mItems = items;
	}

	public boolean contains(Object object) {
		return mItems.contains(object);
	}

	public void copyTo(T[] array, int index) {
		if (array == null) {
			throw new NullPointerException("array");
		}

		int len = array.length;
		int size = mItems.size();
		// All items must fit, e.g. 3 items into an array of length 5 need index at most 2.
		if (index < 0 || ((index + size) > len)) {
			throw new IndexOutOfBoundsException("index");
		} else if (index != 0 || size < len) {
			for (int i = 0; i < size; i++) {
				array[(index + i)] = mItems.get(i);
			}
		} else {
			// Only an array of exactly size items gets here: List.toArray would set the element
			// just past the copied items to null in a longer array, which the loop leaves alone.
			mItems.toArray(array);
		}

	}

	public T get(int index) {
		return mItems.get(index);
	}

	public int indexOf(Object object) {
		return mItems.indexOf(object);
	}

	public Iterator<T> iterator() {
		return mItems.iterator();
	}

	public int size() {
		return mItems.size();
	}

	public Object[] toArray() {
		return mItems.toArray();
	}

	protected List<T> items() {
		return mItems;
	}
}
