package unnamed;

/** Integer helpers.  **/
public final class IntMath {
	private IntMath() {
	}

	/** The value held to min..max.  **/
	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
