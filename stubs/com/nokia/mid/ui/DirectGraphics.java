package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the pixel read
 * that ImageUtil.getPixels calls is here.
 */
public interface DirectGraphics {
	void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
