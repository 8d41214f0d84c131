// Stand-in for the JLT library's IntegerCounter, which no registry serves: only the members that
// crumbtrail calls, written from those callers.
package it.uniroma1.lcl.jlt.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts occurrences of elements. count is safe under concurrent calls, since several worker threads
 * count into one counter at once.
 */
public class IntegerCounter<T> {
	private final Map<T, Integer> counts = new ConcurrentHashMap<T, Integer>();

	/** Adds one to the count of element. */
	public void count(T element) {
		count(element, 1);
	}

	/** Adds n to the count of element; with n = 0 an absent element gets an entry at 0. */
	public void count(T element, int n) {
		counts.merge(element, n, Integer::sum);
	}

	/** The count of element, or null when it has none. */
	public Integer get(T element) {
		return counts.get(element);
	}

	public void remove(T element) {
		counts.remove(element);
	}

	public void clear() {
		counts.clear();
	}

	public Set<T> keySet() {
		return counts.keySet();
	}

	/** The highest count, or null when the counter is empty. */
	public Integer getTopValue() {
		return counts.isEmpty() ? null : Collections.max(counts.values());
	}
}
