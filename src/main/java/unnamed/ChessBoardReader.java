/*
 * Reads a chess position from an RGB image using two ONNX sessions, a board finder and a piece
 * reader. recognizeImage rejects images whose sampled brightness barely varies, opens both
 * sessions and hands off to recognizeBoard. recognizeBoard runs the finder twice on 256x256 crops,
 * narrowing the crop to the corners found each time, and checks that the corners form a usable
 * quadrilateral. It then optionally blurs the image, warps the board onto a 256x256 square through
 * a solved homography, and feeds four quarter-turn rotations to the reader. decodeBoardState
 * averages those four outputs back into one board result.
 */
package unnamed;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/** Finds a chess board in an image and reads its pieces with two ONNX models.  **/
public abstract class ChessBoardReader {
	
	
	/** Postprocessing logits into a board state.  **/
	public static BoardResult decodeBoardState(float[] squares, float[] rotation, float[] whiteBottom, List<PointD> bounds) {
		// Expected sizes are 4 passes × 13 channels × 64 squares, 4 passes × 4 rotation logits,
		// and 4 orientation logits; any mismatch goes to Checks.fail and returns null.
		if (squares.length != 4 * 64 * 13 || rotation.length != 4 * 4 || whiteBottom.length != 4) { 
			Checks.fail("Failed requirement.");
			return null;
		}
		
		// The negated `<=` comparison against the largest float also catches NaN, since every
		// comparison with NaN is false, and it catches both infinities.
		for (float value : squares) {
			if (!(Math.abs(value) <= Float.MAX_VALUE)) {
				Checks.fail("Failed requirement.");
				return null;
			}
		}

		for (float value : rotation) {
			if (!(Math.abs(value) <= Float.MAX_VALUE)) {
				Checks.fail("Failed requirement.");
				return null;
			}
		}

		for (float value : whiteBottom) {
			if (!(Math.abs(value) <= Float.MAX_VALUE)) {
				Checks.fail("Failed requirement.");
				return null;
			}
		}

		// Holds averaged class probabilities laid out channel-major, channel × 64 + square, in the
		// canonical board frame.
		float[] prob = new float[64 * 13];
		float[] rotationProb = new float[4];

		// Average the four rotated passes back into the canonical orientation.
		for (int i = 0; i < 4; ++i) {
			for (int row = 0; row < 8; ++row) {
				for (int col = 0; col < 8; ++col) {
					int square = row * 8 + col;
					float[] logit = new float[13];
					// Pass i starts at offset i × 832, and within a pass each channel is a
					// contiguous block of 64 squares.
					for (int chan = 0; chan < 13; ++chan) logit[chan] = squares[i * (64 * 13) + chan * 64 + square];
					float[] logitProb = softmax(logit);
					// Square (row, col) of pass i shows canonical cell rotatedIndex(row, col, i),
					// the same mapping used to build that pass's input. Dividing by 4 makes the
					// four passes a mean, so each square's 13 probabilities still sum to about 1.
					int rotIndex = rotatedIndex(row, col, i, 8);
					for (int chan = 0; chan < 13; ++chan) prob[chan * 64 + rotIndex] += logitProb[chan] / 4f;
				}
			}
			// Checks that the end index i*4+4 fits in rotation; the length test above already
			// holds it to 16.
			RangeChecks.checkEnd(i * 4 + 4, rotation.length);
			float[] rotLogit = Arrays.copyOfRange(rotation, i * 4, i * 4 + 4);
			float[] rotProb = softmax(rotLogit);
			for (int r = 0; r < 4; ++r) {
				// A rotation class r predicted on input turned by i counts toward (r + i) % 4; for
				// example, pass 1 predicting 3 votes for 0.
				int correctRotation = (r + i) % 4;
				rotationProb[correctRotation] += rotProb[r] / 4f;
			}
		}


		int best = 0;
        // Strict comparison keeps the lowest index on ties.
        for (int i = 0; i < 4; ++i) if (Float.compare(rotationProb[i], rotationProb[best]) > 0) best = i;

		double sum = 0;
		// Sums the sigmoids of the four logits, so white is on the bottom when the mean
		// probability is at least 0.5; for example, 0.9, 0.8, 0.2 and 0.1 sum to exactly 2.0 and
		// count as true.
		for (float value : whiteBottom) sum += 1.0 / (Math.exp(-value) + 1.0);
		boolean whiteOnBottom = sum >= 2.0;

		float[] topProbabilities = new float[64];
		int[] topPieces = new int[64];

		for (int position = 0; position < 64; ++position) {
			// With black at the bottom the square order is reversed, so position 0 reads cell 63,
			// a half turn.
			int oriented = whiteOnBottom ? position : 63 - position;
			int row = oriented / 8;
			int col = oriented % 8;
			// Applies the winning rotation to find where this square lies in prob.
			int rotIndex = rotatedIndex(row, col, best, 8);

			int topPiece = 0;
			// Argmax over all 13 classes; on a tie the lower class index wins.
			for (int p = 1; p < 13; ++p) {
				if (Float.compare(prob[p * 64 + rotIndex], prob[topPiece * 64 + rotIndex]) > 0) topPiece = p;
			}
			topProbabilities[position] = prob[topPiece * 64 + rotIndex];
			topPieces[position] = topPiece;
		}

        for (int value : topPieces) {
			if (!(value >= 0 && value < 13)) {
				Checks.fail("Failed requirement.");
				return null;
			}
		}

		// Builds the position text from topPieces, with "/" as the separator.
		String fen = JoinUtils.join(new IntRange(0, 7, 1), "/", null, null, new RankText(topPieces), 30);
        // The result carries the chosen rotation, the orientation, the detected corners as bounds,
        // and the winning probability for each square.
        return new BoardResult(fen, best, whiteOnBottom, bounds, topProbabilities);
    }
	
	/** As standard [float] array.  **/
	public static float[] toFloatArray(OnnxValue value) {
		// Assumes the value is a tensor and copies whatever floats remain in its buffer.
		OnnxTensor tensor = (OnnxTensor) value;
		FloatBuffer buffer = tensor.getFloatBuffer();
		float[] arr = new float[buffer.remaining()];
		buffer.get(arr);
		return arr;
	}
	
	/** Pack double RGB channels into an RGB int.  **/
	public static int packRgb(double[] channels) {
		// Each channel is rounded, clamped to 0..255 and shifted in, so three channels give
		// 0xRRGGBB; for example, {255.4, 0, -3} gives 0xFF0000.
		int result = 0;
		for (double channel : channels) {
			int value = IntMath.clamp(NumberOps.roundToInt(channel), 0, 255);
			result = (result << 8) | value;
		}
		return result;
	}
	
	/** Index of a cell inside a square grid after rotating by quarter turns.  **/
	public static int rotatedIndex(int row, int col, int rotation, int size) {
		// Brings any rotation, including negative ones, into 0..3; for example, -1 becomes 3. In
		// case 1 with size 8, cell (0,0) maps to index 7.
		int rot = ((rotation % 4) + 4) % 4;
		switch (rot) {
			case 0: return row * size + col;
			case 1: return col * size + (size - 1 - row);
			case 2: return (size - 1 - row) * size + (size - 1 - col);
			default: return (size - 1 - col) * size + row;
		}
	}
	
	/** Perform subpixel bilinear resampling.  **/
	public static int sampleBilinear(RgbImage image, double sourceX, double sourceY, boolean clampToBorder) {
		int height = image.height;
		int width = image.width;
		int x0 = (int) Math.floor(sourceX);
		int y0 = (int) Math.floor(sourceY);
		// The fractional weights are rounded to 1/32 steps; for example, a fraction of 0.3 becomes
		// round(9.6)/32 = 0.3125.
		double wx = NumberOps.roundToInt((sourceX - x0) * 32.0) / 32.0;
		double wy = NumberOps.roundToInt((sourceY - y0) * 32.0) / 32.0;
		double[] out = new double[3];
		
		for (int dy = 0; dy < 2; dy++) for (int dx = 0; dx < 2; dx++) {
			int sx = x0 + dx, sy = y0 + dy;
			// With clampToBorder, neighbours are clamped to the border. Without it, off-image
			// neighbours are skipped and their weight is lost, so samples near or beyond the edge
			// fade toward black.
			if (clampToBorder) {
				sx = IntMath.clamp(sx, 0, width - 1);
				sy = IntMath.clamp(sy, 0, height - 1);
			}
			if (sx < 0 || sx >= width || sy < 0 || sy >= height) continue;
			int px = image.pixels[sy * width + sx];
			double xw = dx == 0 ? 1 - wx : wx, yw = dy == 0 ? 1 - wy : wy;
			// Shifts of 16, 8 and 0 pick out red, green and blue.
			for (int c = 0; c < 3; c++) out[c] += ((px >> 16 - c * 8) & 0xFF) * (xw * yw);
		}
		return packRgb(out);
	}
	
	/** Find chessboard, crop it, read pieces.  **/
	public static BoardResult recognizeBoard(RgbImage image, OrtEnvironment env, OrtSession finder, OrtSession reader, ProgressListener progress) throws IOException {
		try {
			progress.report("finding_board");
			int width = image.width;
			int height = image.height;
			int[] pixels = image.pixels;

			// The first crop is centred on the image and is 1.12 times its longer side, so the
			// whole frame fits with a margin.
			double centerX = (width - 1) / 2.0, centerY = (height - 1) / 2.0;
			double cropSide = Math.max(width, height) * 1.12;
			List<PointD> corners = PointLists.DEFAULT;

			// The second pass uses a crop recentred and resized from the first pass's corners.
			for (int pass = 0; pass < 2; pass++) {
				// Maps the crop onto 256 pixels; for example, a 1000x800 image gives cropSide 1120
				// and a scale of about 0.229.
				double targetScale = 256.0 / cropSide;
				RgbImage detectorImage = image;
				double coarseFactor = 1.0;
				
				// Box-filter downscale first when the crop would shrink a lot.
				if (targetScale < 0.6) {
					// Box-filters to 1.25 times the target scale, so the bilinear step afterwards
					// only shrinks by 0.8; at a scale of 0.229, a 1000 px width becomes 286.
					double coarseScale = targetScale * 1.25f;
					int coarseWidth = Math.max(1, NumberOps.roundToInt(width * coarseScale));
					int coarseHeight = Math.max(1, NumberOps.roundToInt(height * coarseScale));
					int[] coarsePixels = new int[coarseWidth * coarseHeight];
					
					for (int cy = 0; cy < coarseHeight; cy++) for (int cx = 0; cx < coarseWidth; cx++) {
						double left = cx / coarseScale, right = Math.min(width, (cx + 1) / coarseScale);
						double top = cy / coarseScale, bottom = Math.min(height, (cy + 1) / coarseScale);
						double[] sum = new double[3];
						double weight = 0;
						int y0 = (int) Math.floor(top);
						int y1 = (int) Math.ceil(bottom);
						
						for (int sy = y0; sy < y1; sy++) {
							int x0 = (int) Math.floor(left), x1 = (int) Math.ceil(right);
							for (int sx = x0; sx < x1; sx++) {
								if (sx < 0 || sx >= width || sy < 0 || sy >= height) continue;
								// The weight is the overlap area between the source pixel and the
								// output footprint; the footprint is clipped at the right and
								// bottom edges, so edge outputs average fewer pixels.
								double w = (Math.min(right, sx + 1.0) - Math.max(left, sx)) * (Math.min(bottom, sy + 1.0) - Math.max(top, sy));
								int px = pixels[sy * width + sx];
								for (int c = 0; c < 3; c++) sum[c] += ((px >> 16 - c * 8) & 0xFF) * w;
								weight += w;
							}
						}
						double[] avg = new double[3];
						for (int c = 0; c < 3; c++) avg[c] = weight > 0 ? sum[c] / weight : 0.0;
						coarsePixels[cy * coarseWidth + cx] = packRgb(avg);
					}
					detectorImage = new RgbImage(coarseWidth, coarseHeight, coarsePixels);
					coarseFactor = coarseScale;
				}


				int[] input256 = new int[256 * 256];
				for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) {
					// Maps the output pixel centre into full-image coordinates. Multiplying by
					// coarseFactor converts it to the coarse image, and subtracting 0.5 aligns it
					// with pixel centres.
					double outX = (x - 127.5) / targetScale + centerX + 0.5;
					double outY = (y - 127.5) / targetScale + centerY + 0.5;
					input256[y * 256 + x] = sampleBilinear(detectorImage, outX * coarseFactor - 0.5, outY * coarseFactor - 0.5, false);
				}
				float[] tensorData = new float[3 * 256 * 256];
				
				for (int i = 0; i < 256 * 256; i++) {
					int rgb = input256[i];
					// Planar CHW layout with raw 0..255 values and no normalisation.
					tensorData[i] = (rgb >> 16) & 0xFF;
					tensorData[256 * 256 + i] = (rgb >> 8) & 0xFF;
					tensorData[2 * 256 * 256 + i] = rgb & 0xFF;
				}

				long[] shape = new long[]{1, 3, 256, 256};

				try (OnnxTensor inputTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(tensorData), shape)) {
					Map<String,OnnxTensor> feeds = Collections.singletonMap("image", inputTensor);
					try (OrtSession.Result result = finder.run(feeds)) {
						float present = toFloatArray(result.get("present").get())[0];
						if (!(Math.abs(present) <= Float.MAX_VALUE)) throw new IllegalArgumentException("no_board");
						// A present score that is zero or negative, or not finite, throws
						// "no_board" before the corners are read.
						if (!(present > 0)) throw new IllegalArgumentException("no_board");
						
						float[] flat = toFloatArray(result.get("corners").get());
						if (flat.length != 8) throw new IllegalArgumentException("no_board");
						for (float value : flat) {
							if (!(Math.abs(value) <= Float.MAX_VALUE)) throw new IllegalArgumentException("no_board");
						}
						corners = new ArrayList<PointD>();
						// Corners come normalised to the crop; (v - 0.5) × cropSide + centre maps
						// them back, so 0.5 lands on the crop centre.
						for (int i = 0; i < 4; i++) corners.add(new PointD((flat[i * 2] - 0.5) * cropSide + centerX, (flat[i * 2 + 1] - 0.5) * cropSide + centerY));
					}
				}
				if (corners.size() != 4) {
					Checks.fail("no_board");
					return null;
				}
				double longerSide = Math.max(width, height);
				for (PointD point : corners) {
					if (!(Math.abs(point.x) <= Double.MAX_VALUE && Math.abs(point.y) <= Double.MAX_VALUE)) {
						Checks.fail("no_board");
						return null;
					}
					// Each corner may lie at most one longer-side length outside the image.
					if (!(-longerSide <= point.x && point.x <= width + longerSide && -longerSide <= point.y && point.y <= height + longerSide)) {
						Checks.fail("no_board");
						return null;
					}
				}

				// Every corner turn must have the same orientation (convex quad).
				List<Double> edgeOrientations = new ArrayList<Double>();
				for (int i = 0; i < 4; i++) {
					PointD c0 = corners.get(i), c1 = corners.get((i + 1) % 4), c2 = corners.get((i + 2) % 4);
					// Cross product of consecutive edges. Every value must exceed 1, so the four
					// turns share one direction; reversed corner order or a self-crossing or
					// collapsed quad fails.
					edgeOrientations.add((c1.x - c0.x) * (c2.y - c1.y) - (c1.y - c0.y) * (c2.x - c1.x));
				}
				for (double d : edgeOrientations) {
					if (!(d > 1.0f)) {
						Checks.fail("no_board");
						return null;
					}
				}

				double signedArea = 0;
				// Shoelace formula; a quad smaller than 64 square pixels is rejected.
				for (int i = 0; i < 4; i++) signedArea += corners.get(i).x * corners.get((i + 1) % 4).y - corners.get((i + 1) % 4).x * corners.get(i).y;
				if (Math.abs(signedArea) / 2.0 < 64.0f) {
					Checks.fail("no_board");
					return null;
				}

				// Re-center the crop on the detected corners for the next pass.
				double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
				for (PointD p : corners) { minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x); minY = Math.min(minY, p.y); maxY = Math.max(maxY, p.y); }
				
				// The next crop is 1.35 times the larger bounding-box extent, with an 8 px floor.
				cropSide = Math.max(8.0f, Math.max(maxX - minX, maxY - minY)) * 1.35;
				centerX = (minX + maxX) / 2.0;
				centerY = (minY + maxY) / 2.0;
			}


			progress.report("preparing_board");
			
			// Separable Gaussian blur against aliasing when the board is much larger than 256 px.
			double cornerDistance = Math.hypot(corners.get(1).x - corners.get(0).x, corners.get(1).y - corners.get(0).y);
			if (cornerDistance > 256.0f * 1.5f) {
				// Sigma is half the downscale factor; for example, a 1024 px edge gives a factor
				// of 4, sigma 2, radius 6 and 13 taps.
				double blurSigma = cornerDistance / 256.0 * 0.5;
				int radius = IntMath.clamp((int) Math.ceil(blurSigma * 3.0), 1, 48);
				int kernelLength = radius * 2 + 1;
				double[] blurKernel = new double[kernelLength];
				
				for (int i = 0; i < kernelLength; i++) {
					int offset = i - radius;
					blurKernel[i] = Math.exp(-offset * offset / (2.0 * blurSigma * blurSigma));
				}
				double sum = 0;
				for (double value : blurKernel) sum += value;
				for (int i = 0; i < kernelLength; i++) blurKernel[i] /= sum;

				float[] horizontal = new float[pixels.length * 3];
				for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) for (int offset = -radius; offset <= radius; offset++) {
					int sx = x + offset;
					// Reflects without repeating the edge pixel: -1 becomes 1 and width becomes
					// width-2. The loop repeats when the radius exceeds the width. A width of 1 is
					// handled apart because reflecting would loop forever.
					if (width != 1) while (sx < 0 || sx >= width) sx = sx < 0 ? -sx : width * 2 - sx - 2;
					else sx = 0;
					int px = pixels[y * width + sx];
					// The horizontal pass keeps float sums interleaved three per pixel, which the
					// vertical pass reads back.
					for (int c = 0; c < 3; ++c) horizontal[(y * width + x) * 3 + c] += (float) (((px >> 16 - c * 8) & 0xFF) * blurKernel[offset + radius]);
				}


				int[] blurred = new int[pixels.length];
				for (int i = 0; i < blurred.length; i++) {
					int x = i % width, y = i / width;
					double[] out = new double[3];
					for (int c = 0; c < 3; ++c) {
						double accumulated = 0;
						for (int offset = -radius; offset <= radius; offset++) {
							int sy = y + offset;
							if (height != 1) while (sy < 0 || sy >= height) sy = sy < 0 ? -sy : height * 2 - sy - 2;
							else sy = 0;
							accumulated += blurKernel[offset + radius] * horizontal[(sy * width + x) * 3 + c];
						}
						out[c] = accumulated;
					}
					blurred[i] = packRgb(out);
				}
				// Only the local reference is replaced; the caller's image is left unchanged.
				image = new RgbImage(width, height, blurred);
			}

			// Solve for the homography mapping the 256x256 board square onto the detected corners.
			List<PointD> src = ArrayUtils.asList(new PointD[]{new PointD(-0.5, -0.5), new PointD(255.5, -0.5), new PointD(255.5, 255.5), new PointD(-0.5, 255.5)});
			double[][] augmented = new double[8][9];
			
			for (int i = 0; i < 4; i++) {
				double sx = src.get(i).x, sy = src.get(i).y, dx = corners.get(i).x, dy = corners.get(i).y;
				// Two linear rows per correspondence, from dx = (h0·sx + h1·sy + h2) / (h6·sx +
				// h7·sy + 1) and the matching dy, with the ninth coefficient fixed at 1.
				augmented[2 * i] = new double[]{sx, sy, 1, 0, 0, 0, -dx * sx, -dx * sy, dx};
				augmented[2 * i + 1] = new double[]{0, 0, 0, sx, sy, 1, -dy * sx, -dy * sy, dy};
			}

			// Gauss-Jordan elimination with partial pivoting. A near-zero pivot means degenerate
			// corners and fails with "no_board".
			for (int pivot = 0; pivot < 8; pivot++) {
				int bestRow = pivot;
				for (int row = pivot; row < 8; row++) if (Double.compare(Math.abs(augmented[row][pivot]), Math.abs(augmented[bestRow][pivot])) > 0) bestRow = row;
				double[] temp = augmented[pivot];
				augmented[pivot] = augmented[bestRow];
				augmented[bestRow] = temp;
				double pivotValue = augmented[pivot][pivot];
				if (!(Math.abs(pivotValue) > 1e-10)) {
					Checks.fail("no_board");
					return null;
				}
				for (int col = pivot; col < 9; col++) augmented[pivot][col] /= pivotValue;
				
				for (int row = 0; row < 8; row++) {
					if (row == pivot) continue;
					double factor = augmented[row][pivot];
					for (int col = pivot; col < 9; col++) augmented[row][col] -= factor * augmented[pivot][col];
				}
			}


			double[] homography = new double[8];
			// After full elimination, the last column holds the eight coefficients.
			for (int i = 0; i < 8; i++) homography[i] = augmented[i][8];
			
			int[] board256 = new int[256 * 256];
			for (int i = 0; i < board256.length; i++) {
				int x = i % 256, y = i / 256;
				// Each grid pixel centre is projected into the image, which needs a non-vanishing
				// denominator.
				if (!(Math.abs(homography[6] * x + homography[7] * y + 1.0) > 1e-10)) {
					Checks.fail("no_board");
					return null;
				}
				double projectedX = (homography[0] * x + homography[1] * y + homography[2]) / (homography[6] * x + homography[7] * y + 1.0);
				double projectedY = (homography[3] * x + homography[4] * y + homography[5]) / (homography[6] * x + homography[7] * y + 1.0);
				// Clamping here makes warped pixels that fall outside the image repeat the border.
				board256[i] = sampleBilinear(image, projectedX, projectedY, true);
			}

			float[] boardStack = new float[4 * 3 * 256 * 256];
			for (int i = 0; i < 4; i++) {
				int[] rotated = new int[256 * 256];
				// Pass i is the board turned by i quarter turns; decodeBoardState undoes this with
				// the same index mapping.
				for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) rotated[y * 256 + x] = board256[rotatedIndex(y, x, i, 256)];
				float[] channels = new float[3 * 256 * 256];
				
				for (int j = 0; j < 256 * 256; ++j) {
					int rgb = rotated[j];
					channels[j] = (rgb >> 16) & 0xFF;
					channels[256 * 256 + j] = (rgb >> 8) & 0xFF;
					channels[2 * 256 * 256 + j] = rgb & 0xFF;
				}
				// Packs the passes as a batch of 4 in NCHW order, matching the shape below.
				System.arraycopy(channels, 0, boardStack, i * 3 * 256 * 256, channels.length);
			}


			progress.report("reading_pieces");
			long[] shape = new long[]{4, 3, 256, 256};
			
			try (OnnxTensor inputTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(boardStack), shape)) {
				Map<String,OnnxTensor> feeds = Collections.singletonMap("image", inputTensor);
				try (OrtSession.Result result = reader.run(feeds)) {
					float[] squares = toFloatArray(result.get("squares").get());
					float[] rotationLogits = toFloatArray(result.get("rotation").get());
					float[] whiteLogits = toFloatArray(result.get("white_at_bottom").get());
					return decodeBoardState(squares, rotationLogits, whiteLogits, corners);
				}
			}
		} catch (Throwable undeclared) {
			// Rethrows any failure unchanged, including "no_board", without wrapping it.
			throw sneakyThrow(undeclared);
		}
	}
	
	
	/** Loads both models and reads the board from the image.  **/
    public static BoardResult recognizeImage(RgbImage image, byte[] finderBytes, byte[] readerBytes, ProgressListener progress) throws IOException {
        try {
            int[] pixels = image.pixels;
            int lastIndex = pixels.length - 1;
			// Samples about 16384 pixels spread across the image, with at least every pixel when
			// the image is small.
			int stride = Math.max(1, pixels.length / 16384);
			if (stride <= 0) {
				Checks.fail(StringFormat.concat("Step must be positive, was: ", stride, "."));
				return null;
			}
			
			// A nearly flat image cannot contain a board.
			int minimumLuma = 255, maximumLuma = 0;
			for (int i = 0; i <= lastIndex; i += stride) {
				int px = pixels[i];
				// Integer luma weights sum to 256, so pure white gives 255.
				int luma = (((px >> 16) & 0xFF) * 77 + ((px >> 8) & 0xFF) * 150 + (px & 0xFF) * 29) / 256;
				minimumLuma = Math.min(minimumLuma, luma);
				maximumLuma = Math.max(maximumLuma, luma);
			}
            // A spread of fewer than 12 luma levels is rejected before any model is loaded.
            if (maximumLuma - minimumLuma < 12) {
				Checks.fail("no_board");
				return null;
			}

            progress.report("loading_scanner");
            OrtEnvironment env = OrtEnvironment.getEnvironment();
            try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
                options.setIntraOpNumThreads(2);
                options.setInterOpNumThreads(1);
                // Both sessions and the options are closed once recognizeBoard returns or throws.
                try (OrtSession finder = env.createSession(finderBytes, options); OrtSession reader = env.createSession(readerBytes, options)) {
                    return recognizeBoard(image, env, finder, reader, progress);
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }
	
	/** Compute softmax over logits.  **/
	public static float[] softmax(float[] input) {
		// An empty input throws NoSuchElementException.
		if (input.length == 0) throw new NoSuchElementException();
		float maxVal = input[0];
		for (int i = 1; i < input.length; i++) maxVal = Math.max(maxVal, input[i]);
		double sum = 0;
		double[] expVals = new double[input.length];
		for (int i = 0; i < input.length; i++) {
			// Subtracting the maximum keeps exp from overflowing; for example, {1000, 1000} gives
			// {0.5, 0.5}.
			expVals[i] = Math.exp(input[i] - maxVal);
			sum += expVals[i];
		}
		float[] result = new float[input.length];
		for (int i = 0; i < input.length; i++) result[i] = (float) (expVals[i] / sum);
		return result;
	}

	/** Rethrows checked exceptions without declaring them.  **/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the original throwable is thrown as is; the return type only lets
		// callers write `throw`.
		throw (T) thrown;
	}
}
