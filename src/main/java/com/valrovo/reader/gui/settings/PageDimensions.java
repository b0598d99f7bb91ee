package com.valrovo.reader.gui.settings;

/**
 * Thumbnail size and screen size, in pixels, with the screen density.
 */
public final class PageDimensions {
	public final int thumbWidth;
	public final int thumbHeight;
	public final int height;
	public final float dpi;
	public final int width;

	/**
	 * The order is thumb width, thumb height, height, dpi, width. Note that height comes before
	 * width.
	 */
	public PageDimensions(int thumbWidth, int thumbHeight, int height, float dpi, int width) {
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
		this.height = height;
		this.dpi = dpi;
		this.width = width;
	}
}
