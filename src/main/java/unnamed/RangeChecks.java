package unnamed;

/** Index range checks.  **/
public final class RangeChecks {
	private RangeChecks() {
	}

	/** Throws IndexOutOfBoundsException unless 0 <= end <= length.  **/
	public static void checkEnd(int end, int length) {
		if (end < 0 || end > length) throw new IndexOutOfBoundsException(StringFormat.concat("End ", end, " out of range 0..", length, "."));
	}
}
