package unnamed;

/** Number conversions.  **/
public final class NumberOps {
	private NumberOps() {
	}

	/** The nearest int, halves rounded up.  **/
	public static int roundToInt(double value) {
		return (int) Math.round(value);
	}
}
