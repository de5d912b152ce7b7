package unnamed;

/** An image as row-major 0xRRGGBB pixels.  **/
public final class RgbImage {
	public final int width;
	public final int height;
	public final int[] pixels;

	public RgbImage(int width, int height, int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}
}
