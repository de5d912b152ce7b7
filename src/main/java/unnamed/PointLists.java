package unnamed;

import java.util.Collections;
import java.util.List;

/** Shared point lists.  **/
public final class PointLists {
	/** The empty list that the corner search starts from.  **/
	public static final List<PointD> DEFAULT = Collections.emptyList();

	private PointLists() {
	}
}
