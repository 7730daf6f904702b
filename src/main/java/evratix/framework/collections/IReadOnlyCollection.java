/*
 * Read-only view of an indexed sequence: membership, position lookup, indexed get, iteration, size
 * and copying out to arrays.
 */
package evratix.framework.collections;

import java.util.Iterator;

/// <typeparam name="T">要枚举的对象的类型。</typeparam>
public interface IReadOnlyCollection<T> extends Iterable<T>
{

	public boolean contains(Object item);
	
	public void copyTo(T array[], int arrayIndex);

	public T get(int index);

	public int indexOf(Object item);

	@Override
	public Iterator<T> iterator();

	public int size();
	
	public Object[] toArray();
}
