/*
 * Yields first, first+step and so on while the value is at most last, so first above last yields
 * nothing; each iterator() call restarts at first, so one range can be walked again.
 */
package unnamed;

import java.util.Iterator;

/** The ints first..last inclusive, by step.  **/
public final class IntRange implements Iterable<Integer> {
	private final int first;
	private final int last;
	private final int step;

	public IntRange(int first, int last, int step) {
		this.first = first;
		this.last = last;
		this.step = step;
	}

	@Override
	public Iterator<Integer> iterator() {
		return new Iterator<Integer>() {
			private int next = first;

			@Override
			public boolean hasNext() {
				return next <= last;
			}

			@Override
			public Integer next() {
				int value = next;
				next += step;
				return value;
			}
		};
	}
}
