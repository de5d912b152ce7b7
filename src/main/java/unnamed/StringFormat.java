package unnamed;

/** Text building.  **/
public final class StringFormat {
	private StringFormat() {
	}

	/** The parts' text joined.  **/
	public static String concat(Object... parts) {
		StringBuilder text = new StringBuilder();
		for (Object part : parts) text.append(part);
		return text.toString();
	}
}
