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
		} else if (index != 0) {
			for (int i = 0; i < size; i++) {
				array[(index + i)] = mItems.get(i);
			}
		} else {
			// List.toArray sets the element just past the copied items to null when the array is
			// longer, e.g. array[3] for 3 items in length 5. The loop branch leaves it alone.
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
