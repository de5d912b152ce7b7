/*
 * Tests how ChessBoardReader decodes model outputs, using inputs built by hand, and tests its
 * pixel helpers. squareLogits and uprightRotation turn a known placement into logits shaped like
 * the reader's output, so decodeBoardState's FEN, rotation, orientation and probabilities can be
 * checked exactly. The other tests pin down the length and NaN checks and the edge cases of
 * softmax, rotatedIndex, packRgb and sampleBilinear.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.NoSuchElementException;

import org.junit.Test;

/** The rules that decodeBoardState and the image helpers rest on.  **/
public class ChessBoardReaderTest {
	static final String START = StandInModels.START;

	/** Square logits of 10 for each cell's class in every pass, each pass turned as recognizeBoard turns it.  **/
	static float[] squareLogits(int[] cells) {
		// Layout is pass, then class, then square: 4 passes of 13 classes of 64 squares, each pass
		// reading cells through its own number of turns.
		float[] squares = new float[4 * 13 * 64];
		for (int i = 0; i < 4; i++) for (int square = 0; square < 64; square++) {
			squares[i * 13 * 64 + cells[ChessBoardReader.rotatedIndex(square / 8, square % 8, i, 8)] * 64 + square] = 10f;
		}
		return squares;
	}

	/** Rotation logits by which every pass says the board is upright.  **/
	static float[] uprightRotation() {
		float[] rotation = new float[16];
		// Pass i puts 10 on class (4-i)%4: pass 0 on class 0, pass 1 on 3, pass 2 on 2, pass 3 on
		// 1.
		for (int i = 0; i < 4; i++) rotation[i * 4 + (4 - i) % 4] = 10f;
		return rotation;
	}

	@Test
	public void decodeBoardStateReadsTheKnownPosition() {
		BoardResult result = ChessBoardReader.decodeBoardState(squareLogits(StandInModels.cells(START)), uprightRotation(), new float[]{3, 3, 3, 3}, null);
		assertEquals(START, result.fen);
		assertEquals(0, result.rotation);
		assertTrue(result.whiteOnBottom);
		// Softmax with the winner at 10 and the other twelve classes at 0 gives e^10/(e^10+12).
		float winning = (float) (Math.exp(10) / (Math.exp(10) + 12));
		for (float probability : result.probabilities) assertEquals(winning, probability, 1e-6);
	}

	@Test
	public void passOneRotationClassThreeVotesForRotationZero() {
		float[] rotation = new float[16];
		rotation[4 + 3] = 10f;
		assertEquals(0, ChessBoardReader.decodeBoardState(new float[4 * 13 * 64], rotation, new float[4], null).rotation);
	}

	@Test
	public void blackOnBottomReadsTheSquaresInReverse() {
		BoardResult result = ChessBoardReader.decodeBoardState(squareLogits(StandInModels.cells(START)), uprightRotation(), new float[]{-3, -3, -3, -3}, null);
		assertFalse(result.whiteOnBottom);
		assertEquals(new StringBuilder(START).reverse().toString(), result.fen);
	}

	@Test
	public void badLogitsFailTheRequirement() {
		float[] nan = new float[16];
		// With every length right, a single NaN rotation logit must still fail the requirement.
		nan[5] = Float.NaN;
		float[][][] inputs = {
			{new float[10], new float[16], new float[4]},
			{new float[4 * 13 * 64], new float[15], new float[4]},
			{new float[4 * 13 * 64], new float[16], new float[5]},
			{new float[4 * 13 * 64], nan, new float[4]},
		};
		for (float[][] input : inputs) {
			IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> ChessBoardReader.decodeBoardState(input[0], input[1], input[2], null));
			assertEquals("Failed requirement.", thrown.getMessage());
		}
	}

	@Test
	public void softmaxOfNothingThrows() {
		assertThrows(NoSuchElementException.class, () -> ChessBoardReader.softmax(new float[0]));
	}

	@Test
	public void rotatedIndexTakesNegativeTurns() {
		// Minus one turn takes the top-left cell, row 0 and column 0, to index 56, which is row 7,
		// column 0.
		assertEquals(56, ChessBoardReader.rotatedIndex(0, 0, -1, 8));
	}

	@Test
	public void packRgbRoundsAndClamps() {
		// 255.4 rounds to 255 and -3 clamps to 0, giving 0xFF0000.
		assertEquals(0xFF0000, ChessBoardReader.packRgb(new double[]{255.4, 0, -3}));
	}

	@Test
	public void sampleBilinearPastTheEdge() {
		RgbImage image = new RgbImage(1, 1, new int[]{0xC8C8C8});
		// Half a pixel left of the only pixel: with the flag true the edge value 0xC8 (200) holds;
		// false gives 0x64, half of 200.
		assertEquals(0xC8C8C8, ChessBoardReader.sampleBilinear(image, -0.5, 0, true));
		assertEquals(0x646464, ChessBoardReader.sampleBilinear(image, -0.5, 0, false));
	}
}
