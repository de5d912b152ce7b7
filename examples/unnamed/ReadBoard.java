/*
 * Example: reads the chess position in a PNG with the finder and reader models.
 * Usage: ReadBoard image.png finder.onnx reader.onnx
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/** Prints each stage, then the FEN, rotation, orientation and corners found; exits with 1 and the message when no board is read.  **/
public final class ReadBoard {
	private ReadBoard() {
	}

	public static void main(String[] args) throws IOException {
		BufferedImage png = ImageIO.read(new File(args[0]));
		int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
		RgbImage image = new RgbImage(png.getWidth(), png.getHeight(), pixels);
		try {
			BoardResult result = ChessBoardReader.recognizeImage(image, Files.readAllBytes(Paths.get(args[1])), Files.readAllBytes(Paths.get(args[2])), stage -> System.out.println("stage: " + stage));
			System.out.println("fen: " + result.fen);
			System.out.println("rotation: " + result.rotation);
			System.out.println("whiteOnBottom: " + result.whiteOnBottom);
			for (PointD corner : result.bounds) System.out.println("corner: " + corner.x + ", " + corner.y);
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
}
