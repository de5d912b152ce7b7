package unnamed;

/** Failed requirements.  **/
public final class Checks {
	private Checks() {
	}

	/** Throws IllegalArgumentException with the message.  **/
	public static void fail(String message) {
		throw new IllegalArgumentException(message);
	}
}
