// Small stand-in for the Android support library class android.support.v4.util.ArraySet (not served here).
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Lacks the support class's indexed methods, such as valueAt.
 */
public class ArraySet<E> extends AbstractSet<E> {
	private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

	@Override
	public boolean add(E e) {
		return set.add(e);
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

	@Override
	public boolean remove(Object o) {
		return set.remove(o);
	}

	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}
}
