package unnamed;

import java.util.function.Function;

/** Joining items into text.  **/
public final class JoinUtils {
	private JoinUtils() {
	}

	/** Prefix, at most limit transformed items joined by separator, then postfix; a null prefix or postfix is empty.  **/
	public static <T> String join(Iterable<T> items, String separator, String prefix, String postfix, Function<? super T, String> transform, int limit) {
		StringBuilder text = new StringBuilder(prefix == null ? "" : prefix);
		int count = 0;
		for (T item : items) {
			if (count == limit) break;
			if (count++ > 0) text.append(separator);
			text.append(transform.apply(item));
		}
		return text.append(postfix == null ? "" : postfix).toString();
	}
}
