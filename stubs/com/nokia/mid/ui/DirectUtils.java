package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.DisplayGraphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The DirectGraphics it
 * hands out reads the ARGB pixels of the image that MicroEmulator's Graphics draws on.
 */
public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
				((DisplayGraphics) g).getImage().getRGB(pixels, offset, scanlength, x, y, width, height);
			}
		};
	}
}
