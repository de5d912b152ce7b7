package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** recognizeImage end to end, with the stand-in models on boards that the stand-in paints.  **/
public class RecognizeImageTest {
	static final byte[] FINDER = StandInModels.finder();
	static final byte[] READER = StandInModels.reader();
	static final String START = StandInModels.START;
	final List<String> stages = new ArrayList<String>();

	BoardResult recognize(RgbImage image) throws IOException {
		return ChessBoardReader.recognizeImage(image, FINDER, READER, stages::add);
	}

	@Test
	public void readsASmallBoard() throws IOException {
		// A 160-pixel board at (80, 40) in a 320x240 image; its corners must come back clockwise
		// from top-left, each within 2 pixels.
		BoardResult result = recognize(StandInModels.paint(320, 240, 80, 40, 160, 0, START));
		assertEquals(START, result.fen);
		assertEquals(0, result.rotation);
		assertTrue(result.whiteOnBottom);
		double[][] painted = {{80, 40}, {240, 40}, {240, 200}, {80, 200}};
		for (int i = 0; i < 4; i++) {
			assertEquals(painted[i][0], result.bounds.get(i).x, 2);
			assertEquals(painted[i][1], result.bounds.get(i).y, 2);
		}
		assertEquals(Arrays.asList("loading_scanner", "finding_board", "preparing_board", "reading_pieces"), stages);
	}

	@Test
	public void readsALargeBoard() throws IOException {
		assertEquals(START, recognize(StandInModels.paint(1400, 1000, 300, 100, 800, 0, START)).fen);
	}

	@Test
	public void undoesAQuarterTurn() throws IOException {
		// Painted with one quarter turn, the board still reads as START, and the reported rotation
		// is 3.
		BoardResult result = recognize(StandInModels.paint(320, 240, 80, 40, 160, 1, START));
		assertEquals(START, result.fen);
		assertEquals(3, result.rotation);
	}

	@Test
	public void blackAlongTheBottomReadsAsPainted() throws IOException {
		String placement = "8/8/8/8/8/8/8/rnbqkbnr";
		// Only black pieces, all on the bottom rank: whiteOnBottom is false, yet the placement
		// comes back as painted, not reversed.
		BoardResult result = recognize(StandInModels.paint(320, 240, 80, 40, 160, 0, placement));
		assertFalse(result.whiteOnBottom);
		assertEquals(placement, result.fen);
	}

	@Test
	public void flatImageHasNoBoard() {
		int[] pixels = new int[320 * 240];
		// Flat grey is rejected before any stage is reported, so stages stays empty.
		Arrays.fill(pixels, 0x808080);
		IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> recognize(new RgbImage(320, 240, pixels)));
		assertEquals("no_board", thrown.getMessage());
		assertEquals(Arrays.asList(), stages);
	}

	@Test
	public void finderFindsNoBoard() {
		int[] pixels = new int[320 * 240];
		// A horizontal grey ramp, where column 319 gives 255 in each channel. With equal channels
		// no pixel's green exceeds red or blue by over 40, so the finder runs but finds no board.
		for (int i = 0; i < pixels.length; i++) pixels[i] = (i % 320) * 255 / 319 * 0x010101;
		IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> recognize(new RgbImage(320, 240, pixels)));
		assertEquals("no_board", thrown.getMessage());
		assertEquals(Arrays.asList("loading_scanner", "finding_board"), stages);
	}
}
