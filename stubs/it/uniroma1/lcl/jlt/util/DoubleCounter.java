// Stand-in for the JLT library's DoubleCounter, which no registry serves: only the members that
// crumbtrail calls, written from those callers.
package it.uniroma1.lcl.jlt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sums double values per element.
 */
public class DoubleCounter<T> {
	private final Map<T, Double> values = new LinkedHashMap<T, Double>();

	/** Adds value to the sum of element. */
	public void count(T element, double value) {
		values.merge(element, value, Double::sum);
	}

	/** The sum of element, or null when it has none. */
	public Double get(T element) {
		return values.get(element);
	}

	/** The elements, highest value first. */
	public List<T> getSortedElements() {
		List<T> sorted = new ArrayList<T>(values.keySet());
		sorted.sort((a, b) -> Double.compare(values.get(b), values.get(a)));
		return sorted;
	}

	/** The elements that hold the highest value; empty when the counter is. */
	public List<T> getTops() {
		List<T> tops = new ArrayList<T>();
		if (values.isEmpty())
			return tops;
		double top = Collections.max(values.values());
		for (Map.Entry<T, Double> e : values.entrySet())
			if (e.getValue() == top)
				tops.add(e.getKey());
		return tops;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
