package unnamed;

import java.util.function.Function;

/**
 * The FEN text of a rank of square classes: class 0 is an empty square, a run of them one digit,
 * and classes 1 to 12 are the pieces "PNBRQKpnbrqk" in that order.
 **/
public final class RankText implements Function<Integer, String> {
	private static final String PIECES = "PNBRQKpnbrqk";
	private final int[] pieces;

	public RankText(int[] pieces) {
		this.pieces = pieces;
	}

	/** Rank r reads pieces[r*8 .. r*8+7].  **/
	@Override
	public String apply(Integer rank) {
		StringBuilder text = new StringBuilder();
		int empty = 0;
		for (int col = 0; col < 8; col++) {
			int piece = pieces[rank * 8 + col];
			if (piece == 0) {
				empty++;
				continue;
			}
			if (empty > 0) text.append(empty);
			empty = 0;
			text.append(PIECES.charAt(piece - 1));
		}
		if (empty > 0) text.append(empty);
		return text.toString();
	}
}
