/*
 * Stand-in for zxing core's PlanarYUVLuminanceSource (com.google.zxing:core 3.5.4 is served, but its
 * class has no setRotateCounterClockwiseInCrop, which CameraPreview calls): this class replaces the
 * jar's one on the class path; the rest of zxing stays the jar's. Own code on zxing's public
 * LuminanceSource API, with only the members that are used: the constructor, getRow and getMatrix,
 * plus setRotateCounterClockwiseInCrop.
 *
 * The luminance is the first dataWidth x dataHeight bytes of a planar YUV frame (NV21 and the like).
 * The source shows a width x height image. Read straight, that image is the rectangle at (left, top),
 * width wide and height tall, of the frame. Read turned a quarter counter-clockwise, the rectangle at
 * (left, top) is height wide and width tall in the frame, and the image shows it turned a quarter
 * counter-clockwise: the rectangle's right column, top to bottom, is the image's top row, left to right.
 * This is how CameraPreview asks for it when the display is upright and the frame lies across it
 * (orientations 0 and 2): it passes width and height as the view finder's on the screen, and a rectangle
 * whose frame extents are those two swapped.
 */
package com.google.zxing;

public final class PlanarYUVLuminanceSource extends LuminanceSource {
	private final byte[] yuvData;
	private final int dataWidth;
	private final int dataHeight;
	private final int left;
	private final int top;
	private final boolean reverseHorizontal;
	private boolean rotateCounterClockwiseInCrop;

	/**
	 * The crop must fit the frame read straight or turned, since the reading can be chosen after
	 * construction; reverseHorizontal mirrors the image left to right.
	 */
	public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height, boolean reverseHorizontal) {
		super(width, height);
		this.yuvData = yuvData;
		this.dataWidth = dataWidth;
		this.dataHeight = dataHeight;
		this.left = left;
		this.top = top;
		this.reverseHorizontal = reverseHorizontal;
		if (!fits(false) && !fits(true)) {
			throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
		}
	}

	/** Chooses whether the crop is read turned a quarter counter-clockwise (see the class comment). */
	public void setRotateCounterClockwiseInCrop(boolean rotate) {
		if (!fits(rotate)) {
			throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
		}
		rotateCounterClockwiseInCrop = rotate;
	}

	/** Whether the crop's rectangle lies within the frame for the given reading. */
	private boolean fits(boolean rotate) {
		int cropWidth = rotate ? getHeight() : getWidth();
		int cropHeight = rotate ? getWidth() : getHeight();
		return left >= 0 && top >= 0 && left + cropWidth <= dataWidth && top + cropHeight <= dataHeight;
	}

	/** Index in yuvData of the image's pixel (x, y). */
	private int indexOf(int x, int y) {
		if (reverseHorizontal) {
			x = getWidth() - 1 - x;
		}
		if (rotateCounterClockwiseInCrop) {
			return (top + x) * dataWidth + left + getHeight() - 1 - y;
		}
		return (top + y) * dataWidth + left + x;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		if (y < 0 || y >= getHeight()) {
			throw new IllegalArgumentException("Requested row is outside the image: " + y);
		}
		int width = getWidth();
		if (row == null || row.length < width) {
			row = new byte[width];
		}
		for (int x = 0; x < width; x++) {
			row[x] = yuvData[indexOf(x, y)];
		}
		return row;
	}

	@Override
	public byte[] getMatrix() {
		int width = getWidth();
		int height = getHeight();
		byte[] matrix = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				matrix[y * width + x] = yuvData[indexOf(x, y)];
			}
		}
		return matrix;
	}
}
