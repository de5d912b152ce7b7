package unnamed;

import java.util.List;

/** A read board: its FEN placement, the rotation and orientation found, the board corners and each square's winning probability.  **/
public final class BoardResult {
	public final String fen;
	public final int rotation;
	public final boolean whiteOnBottom;
	public final List<PointD> bounds;
	public final float[] probabilities;

	public BoardResult(String fen, int rotation, boolean whiteOnBottom, List<PointD> bounds, float[] probabilities) {
		this.fen = fen;
		this.rotation = rotation;
		this.whiteOnBottom = whiteOnBottom;
		this.bounds = bounds;
		this.probabilities = probabilities;
	}
}
