/*
 * Stand-in for the trained board finder and piece reader, which this project does not have. It
 * builds both as ONNX models that compute every output from the pixels, and paints the boards
 * they read: a green board on white, its pieces as solid squares of one colour a class.
 * `StandInModels <dir>` writes finder.onnx, reader.onnx and a sample board.png into dir.
 */
package unnamed;

import ai.onnx.proto.OnnxMl.AttributeProto;
import ai.onnx.proto.OnnxMl.GraphProto;
import ai.onnx.proto.OnnxMl.ModelProto;
import ai.onnx.proto.OnnxMl.NodeProto;
import ai.onnx.proto.OnnxMl.OperatorSetIdProto;
import ai.onnx.proto.OnnxMl.TensorProto;
import ai.onnx.proto.OnnxMl.TensorShapeProto;
import ai.onnx.proto.OnnxMl.TypeProto;
import ai.onnx.proto.OnnxMl.ValueInfoProto;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Builds the stand-in models and paints boards for them.  **/
public final class StandInModels {
	public static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR";
	/** Class colours: 0 the board, then "PNBRQKpnbrqk"; white pieces light, black pieces dark.  **/
	static final int[] COLOURS = {0x5AA05A, 0xFFFFFF, 0xFFC8C8, 0xC8C8FF, 0xFFFF96, 0xFFB4FF, 0xB4E6E6, 0x000000, 0x780000, 0x000078, 0x5A3C00, 0x5A005A, 0x003C3C};
	/** Brings the models' sums into a range that softmax and the sigmoid can tell apart.  **/
	static final float SCALE = 1 / 64f;
	static final int FLOAT = TensorProto.DataType.FLOAT.getNumber();

	private StandInModels() {
	}

	public static void main(String[] args) throws IOException {
		Path dir = Files.createDirectories(Paths.get(args[0]));
		Files.write(dir.resolve("finder.onnx"), finder());
		Files.write(dir.resolve("reader.onnx"), reader());
		RgbImage image = paint(320, 240, 80, 40, 160, 0, START);
		BufferedImage png = new BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB);
		png.setRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
		ImageIO.write(png, "png", dir.resolve("board.png").toFile());
	}

	/** The square classes of a FEN placement, row by row from the top.  **/
	public static int[] cells(String placement) {
		int[] cells = new int[64];
		int square = 0;
		for (char c : placement.toCharArray()) {
			if (Character.isDigit(c)) square += c - '0';
			else if (c != '/') cells[square++] = "PNBRQKpnbrqk".indexOf(c) + 1;
		}
		return cells;
	}

	/**
	 * A board of the given side at (left, top) on white, turned by quarter turns as
	 * ChessBoardReader turns its passes, each piece covering the middle half of its cell.
	 **/
	public static RgbImage paint(int width, int height, int left, int top, int side, int turns, String placement) {
		int[] cells = cells(placement);
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, 0xFFFFFF);
		for (int y = top; y < top + side; y++) for (int x = left; x < left + side; x++) {
			// Quarters of a cell along each axis; quarters 1 and 2 are its middle half.
			int quarterY = (y - top) * 32 / side, quarterX = (x - left) * 32 / side;
			int inY = quarterY % 4, inX = quarterX % 4;
			boolean middle = (inY == 1 || inY == 2) && (inX == 1 || inX == 2);
			pixels[y * width + x] = COLOURS[middle ? cells[ChessBoardReader.rotatedIndex(quarterY / 4, quarterX / 4, turns, 8)] : 0];
		}
		return new RgbImage(width, height, pixels);
	}

	/**
	 * The finder: board pixels are those whose green exceeds the larger of red and blue by over
	 * 40. "present" is their mask's maximum less 0.5; "corners" is their bounding box over 256,
	 * top-left, top-right, bottom-right, bottom-left.
	 **/
	public static byte[] finder() {
		GraphProto.Builder graph = GraphProto.newBuilder().setName("finder").addInput(input(1));
		floats(graph, "forty", new float[]{40});
		floats(graph, "half", new float[]{0.5f});
		floats(graph, "pastEnd", new float[]{0, 0, 1, 0, 1, 1, 0, 1}, 1, 8);
		floats(graph, "perPixel", new float[]{1 / 256f});
		node(graph, "Split", "image", "red,green,blue", "axis", 1);
		node(graph, "Max", "red,blue", "redOrBlue");
		node(graph, "Sub", "green,redOrBlue", "greenness");
		node(graph, "Greater", "greenness,forty", "isBoard");
		node(graph, "Cast", "isBoard", "mask", "to", FLOAT);
		node(graph, "ReduceMax", "mask", "anyBoard", "keepdims", 0);
		node(graph, "Sub", "anyBoard,half", "present");
		node(graph, "ReduceMax", "mask", "rows", "axes", new int[]{3}, "keepdims", 0);
		node(graph, "ReduceMax", "mask", "columns", "axes", new int[]{2}, "keepdims", 0);
		node(graph, "ArgMax", "columns", "left", "axis", 2, "keepdims", 0);
		node(graph, "ArgMax", "columns", "right", "axis", 2, "keepdims", 0, "select_last_index", 1);
		node(graph, "ArgMax", "rows", "top", "axis", 2, "keepdims", 0);
		node(graph, "ArgMax", "rows", "bottom", "axis", 2, "keepdims", 0, "select_last_index", 1);
		node(graph, "Concat", "left,top,right,top,right,bottom,left,bottom", "box", "axis", 1);
		node(graph, "Cast", "box", "boxPixels", "to", FLOAT);
		node(graph, "Add", "boxPixels,pastEnd", "edges");
		node(graph, "Mul", "edges,perPixel", "corners");
		return model(graph, "present", "corners");
	}

	/**
	 * The reader: the mean colour of each cell's central 16x16 pixels gives "squares", logits
	 * that rank the classes by nearness to their colours, and "rotation", for the sides bottom,
	 * left, top and right, the sum of (brightness - 128) over that side's two outer lines.
	 * "white_at_bottom" is each pass's largest rotation logit.
	 **/
	public static byte[] reader() {
		GraphProto.Builder graph = GraphProto.newBuilder().setName("reader").addInput(input(4));
		float[] colourWeights = new float[13 * 3], colourBias = new float[13];
		for (int c = 0; c < 13; c++) for (int channel = 0; channel < 3; channel++) {
			float value = COLOURS[c] >> 16 - channel * 8 & 0xFF;
			colourWeights[c * 3 + channel] = 2 * value * SCALE;
			colourBias[c] -= value * value * SCALE;
		}
		float[] sideWeights = new float[4 * 3 * 64], sideBias = new float[4];
		for (int r = 0; r < 4; r++) {
			// Side r is the one that r quarter turns bring to the bottom two rows.
			sideBias[r] = -128 * 16 * SCALE;
			for (int row = 6; row < 8; row++) for (int col = 0; col < 8; col++) for (int channel = 0; channel < 3; channel++) {
				sideWeights[(r * 3 + channel) * 64 + ChessBoardReader.rotatedIndex(row, col, r, 8)] = SCALE / 3;
			}
		}
		floats(graph, "colourWeights", colourWeights, 13, 3, 1, 1);
		floats(graph, "colourBias", colourBias, 13);
		floats(graph, "sideWeights", sideWeights, 4, 3, 8, 8);
		floats(graph, "sideBias", sideBias, 4);
		longs(graph, "starts", 8, 8);
		longs(graph, "ends", 256, 256);
		longs(graph, "axes", 2, 3);
		node(graph, "Slice", "image,starts,ends,axes", "inner");
		node(graph, "AveragePool", "inner", "cellMeans", "kernel_shape", new int[]{16, 16}, "strides", new int[]{32, 32});
		node(graph, "Conv", "cellMeans,colourWeights,colourBias", "squares");
		node(graph, "Conv", "cellMeans,sideWeights,sideBias", "sides");
		node(graph, "Flatten", "sides", "rotation", "axis", 1);
		node(graph, "ReduceMax", "rotation", "white_at_bottom", "axes", new int[]{1}, "keepdims", 0);
		return model(graph, "squares", "rotation", "white_at_bottom");
	}

	/** The float input "image", [batch, 3, 256, 256].  **/
	private static ValueInfoProto input(int batch) {
		TensorShapeProto.Builder shape = TensorShapeProto.newBuilder();
		for (long dim : new long[]{batch, 3, 256, 256}) shape.addDim(TensorShapeProto.Dimension.newBuilder().setDimValue(dim));
		return ValueInfoProto.newBuilder().setName("image").setType(TypeProto.newBuilder().setTensorType(TypeProto.Tensor.newBuilder().setElemType(FLOAT).setShape(shape))).build();
	}

	/** Adds a node; its attributes come as name, value pairs, each value an int or an int[].  **/
	private static void node(GraphProto.Builder graph, String op, String inputs, String outputs, Object... attributes) {
		NodeProto.Builder node = NodeProto.newBuilder().setOpType(op).addAllInput(Arrays.asList(inputs.split(","))).addAllOutput(Arrays.asList(outputs.split(",")));
		for (int i = 0; i < attributes.length; i += 2) {
			AttributeProto.Builder attribute = AttributeProto.newBuilder().setName((String) attributes[i]);
			if (attributes[i + 1] instanceof int[] values) {
				attribute.setType(AttributeProto.AttributeType.INTS);
				for (int value : values) attribute.addInts(value);
			} else {
				attribute.setType(AttributeProto.AttributeType.INT).setI((Integer) attributes[i + 1]);
			}
			node.addAttribute(attribute);
		}
		graph.addNode(node);
	}

	/** Adds a float constant of the given dims, a scalar when there are none.  **/
	private static void floats(GraphProto.Builder graph, String name, float[] values, long... dims) {
		TensorProto.Builder tensor = TensorProto.newBuilder().setName(name).setDataType(FLOAT);
		for (long dim : dims) tensor.addDims(dim);
		for (float value : values) tensor.addFloatData(value);
		graph.addInitializer(tensor);
	}

	/** Adds a one-dimensional int64 constant.  **/
	private static void longs(GraphProto.Builder graph, String name, long... values) {
		TensorProto.Builder tensor = TensorProto.newBuilder().setName(name).setDataType(TensorProto.DataType.INT64.getNumber()).addDims(values.length);
		for (long value : values) tensor.addInt64Data(value);
		graph.addInitializer(tensor);
	}

	/** The model's bytes: IR version 8, opset 13, with the named float outputs.  **/
	private static byte[] model(GraphProto.Builder graph, String... outputs) {
		for (String output : outputs) graph.addOutput(ValueInfoProto.newBuilder().setName(output).setType(TypeProto.newBuilder().setTensorType(TypeProto.Tensor.newBuilder().setElemType(FLOAT))));
		return ModelProto.newBuilder().setIrVersion(8).addOpsetImport(OperatorSetIdProto.newBuilder().setDomain("").setVersion(13)).setGraph(graph).build().toByteArray();
	}
}
