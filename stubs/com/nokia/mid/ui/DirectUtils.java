package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The DirectGraphics it
 * hands out reads the ARGB pixels of the image that MicroEmulator's Graphics draws on: its
 * Graphics implements org.microemu.device.DisplayGraphics, whose getImage() is called by name,
 * as the MIDlet class loader keeps its own copy of that interface.
 */
public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			// The format is ignored and ARGB is always given, unlike Nokia's, which honours the
			// format.
			public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
				try {
					Image image = (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
					image.getRGB(pixels, offset, scanlength, x, y, width, height);
				} catch (Exception e) {
					throw new RuntimeException(e.toString());
				}
			}
		};
	}
}
