package com.bellemex.adspace.models;

import java.util.HashMap;

/**
 * Position (on screen) and size of an ad space, in pixels.
 */
public class AdSpaceFrame {

	private int left;

	private int top;

	private int width;

	private int height;

	public AdSpaceFrame(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setOrigin(int left, int top) {
		this.left = left;
		this.top = top;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * The frame under the keys x, y, width and height, as the Wisper views give theirs.
	 */
	public HashMap<String, Number> asHashMap() {
		HashMap<String, Number> frame = new HashMap<String, Number>();
		frame.put("x", left);
		frame.put("y", top);
		frame.put("width", width);
		frame.put("height", height);
		return frame;
	}
}
