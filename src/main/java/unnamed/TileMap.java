/*
 * Loads a tile map from a byte array and draws it. load first reads a header with the layer mode,
 * tile image paths, tile size, grid size and fill colour. In mode 0 it then reads eight bytes per
 * cell into three tile layers, each with an image index, a frame, a flip or rotation value and a
 * visibility flag. In mode 1 it reads a byte grid followed by three lists of kinded points.
 * drawLayers paints the tiles in view, where the view is placed by setViewOffset, straight to a
 * Graphics, while renderCache repaints cells of a wrapping offscreen image that load creates only
 * in mode 0 with caching enabled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * 0 selects the per-cell layer format and 1 the point-list format; load reads the rest of the
	 * stream according to this value.
	 */
	public byte layerMode;
	public short tileWidth, tileHeight;
	/**
	 * rowCount is the first array index and is laid out along x with tileWidth when drawing;
	 * colCount is the second index, laid out along y with tileHeight.
	 */
	private short rowCount, colCount;
	public short mapWidth, mapHeight;
	public int fillColor;
	public Image[] tileImages;
	private byte[][] tileData;
	/**
	 * Per-cell image indexes for the three layers; A and B come from the low and high nibble of a
	 * single byte, so each can address images 0 to 15.
	 */
	private byte tileSetA[][], tileSetB[][], tileSetC[][];
	/**
	 * Frames are stored as one more than the image frame, so 0 means the cell has no tile; drawing
	 * masks the byte to 0..255 and subtracts 1.
	 */
	private byte frameA[][], frameB[][], frameC[][];
	private byte flipA[][], flipB[][], rotation[][];
	/**
	 * visibleB and visibleC divide layers B and C: cells flagged true are drawn only by the
	 * separate drawLayers passes 1 and 2, and all other cells by the combined pass (the cache also
	 * draws unflagged B).
	 */
	public boolean visibleA[][], visibleB[][], visibleC[][];
	private byte[][] extra;
	public byte entryKind[];
	public short entryX[], entryY[];
	public byte itemKind[];
	public short itemX[], itemY[];
	public byte objKind[];
	public short objX[], objY[];
	/**
	 * View size in pixels and the view's top-left corner in map pixels; the cache is sized from
	 * the view size during load.
	 */
	public short viewWidth = 240, viewHeight = 320, viewX, viewY;
	public boolean cacheEnabled = true, cacheReady = true;
	public Image cacheImage;
	public Graphics cacheGraphics;
	/**
	 * cacheCols and cacheRows count the tile slots in the cache, which renderCache fills by
	 * wrapping cell numbers modulo these counts.
	 */
	public int spareCount, spareOffset, cacheCols, cacheRows, cacheWidth, cacheHeight, spareX, spareY;

	public TileMap(int width, int height) {
	}

	public final void load(byte[] data, boolean enableCache) {
		cacheEnabled = enableCache;
		ByteArrayInputStream byis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(byis);
		try {
			layerMode = dis.readByte();
			int imageCount = dis.readByte(); // Número de imágenes de mosaico
			tileImages = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) { // Cargar mapas de mosaico
				String path1 = dis.readUTF();
				// Keeps the path up to one character past the first match of character code 46.
				final int lastDot = path1.indexOf(46) + 2;
				String path = path1.substring(0, lastDot);
				try {
					// A missing image is reported and leaves its slot null, and loading carries on
					// with the remaining images.
					tileImages[i] = ImageUtil.loadCompressedImage("/map" + path);
				} catch (Exception exception) {
					exception.printStackTrace();
					System.out.println("Can't find /map" + path);
				}

			}

			tileWidth = dis.readShort();
			tileHeight = dis.readShort();
			rowCount = dis.readShort();
			colCount = dis.readShort();
			fillColor = dis.readInt();
			if (layerMode == 0) {
				tileData = new byte[rowCount][colCount];
				frameA = new byte[rowCount][colCount];
				frameB = new byte[rowCount][colCount];
				frameC = new byte[rowCount][colCount];
				byte[][] bitMask = new byte[rowCount][colCount];
				tileSetA = new byte[rowCount][colCount];
				tileSetB = new byte[rowCount][colCount];
				tileSetC = new byte[rowCount][colCount];
				flipA = new byte[rowCount][colCount];
				flipB = new byte[rowCount][colCount];
				rotation = new byte[rowCount][colCount];
				visibleA = new boolean[rowCount][colCount];
				visibleB = new boolean[rowCount][colCount];
				visibleC = new boolean[rowCount][colCount];
				extra = new byte[rowCount][colCount];
				for (int y = 0; y < rowCount; y++) {
					for (int x = 0; x < colCount; x++) {
						// Cell record in order: an image byte for A and B, the image for C, three
						// frames, a flip and visibility byte, an orientation byte and one extra
						// byte; an image byte of 0x52 gives A image 2 and B image 5.
						tileData[y][x] = dis.readByte();
						tileSetA[y][x] = (byte) ((tileData[y][x]) & 0xf);
						tileSetB[y][x] = (byte) ((tileData[y][x] & 0xff) >> 4);
						tileSetC[y][x] = dis.readByte();
						frameA[y][x] = dis.readByte();
						frameB[y][x] = dis.readByte();
						frameC[y][x] = dis.readByte();
						bitMask[y][x] = dis.readByte();
						byte orientation = dis.readByte();
						// Mask bits 0-2 give A's flip, bits 4-6 B's flip, bit 3 A's flag and bit 7
						// B's flag; 0x9A gives flipA 2, flipB 1 and both flags true.
						flipA[y][x] = (byte) subValueAt(bitMask[y][x], (byte) 0);
						flipB[y][x] = (byte) subValueAt(bitMask[y][x], (byte) 1);
						// Rotation comes from orientation bits 1-2 and so ranges 0..3, and
						// visibleC is true only when every bit above bit 2 is zero; an orientation
						// of 0x0C gives rotation 2 and visibleC false.
						rotation[y][x] = (byte) ((orientation & 7) >> 1);
						visibleA[y][x] = flagAt(bitMask[y][x], (byte) 0);
						visibleB[y][x] = flagAt(bitMask[y][x], (byte) 1);
						visibleC[y][x] = (orientation >> 3) == 0;
						extra[y][x] = dis.readByte();
					}
				}

			} else if (layerMode == 1) {
				byte[][] extent = new byte[rowCount][colCount];
				for (int y = 0; y < rowCount; y++) {
					for (int x = 0; x < colCount; x++) {
						extent[y][x] = dis.readByte();
					}
				}

				// Each list starts with a count read as one unsigned byte (0..255), followed by
				// five bytes per point: a kind byte, an x short and a y short.
				int entryTotal = dis.readByte() & 0xff;
				entryKind = new byte[entryTotal];
				entryX = new short[entryTotal];
				entryY = new short[entryTotal];
				for (int index = 0; index < entryTotal; index++) {
					entryKind[index] = dis.readByte();
					entryX[index] = dis.readShort();
					entryY[index] = dis.readShort();
				}

				int itemTotal = dis.readByte() & 0xff;
				itemKind = new byte[itemTotal];
				itemX = new short[itemTotal];
				itemY = new short[itemTotal];
				for (int index = 0; index < itemTotal; index++) {
					itemKind[index] = dis.readByte();
					itemX[index] = dis.readShort();
					itemY[index] = dis.readShort();
				}

				int objTotal = dis.readByte() & 0xff;
				objKind = new byte[objTotal];
				objX = new short[objTotal];
				objY = new short[objTotal];
				for (int index = 0; index < objTotal; index++) {
					objKind[index] = dis.readByte();
					objX[index] = dis.readShort();
					objY[index] = dis.readShort();
				}

			}

			// Map size in pixels, with rowCount tiles of tileWidth across and colCount tiles of
			// tileHeight down; the short cast wraps any result above 32767.
			mapWidth = (short) (tileWidth * rowCount);
			mapHeight = (short) (tileHeight * colCount);
			TileMap tilemap = this;
			byis.close();
			dis.close();
			// The cache is built only in mode 0 with caching enabled, and an existing cache image
			// is kept across later loads.
			if (!cacheEnabled || tilemap.layerMode != 0) {
				return;
			}
			if (tilemap.cacheImage == null) {
				// One tile more than fits whole in the view, plus one more when the view does not
				// divide evenly: a 240-pixel view gives 16 columns with 16-pixel tiles, and 240/18
				// + 1 = 14, plus 1 = 15, with 18-pixel tiles.
				tilemap.cacheCols = tilemap.viewWidth / tilemap.tileWidth + 1;
				tilemap.cacheRows = tilemap.viewHeight / tilemap.tileHeight + 1;
				if (tilemap.viewWidth % tilemap.tileWidth != 0) {
					tilemap.cacheCols++;
				}
				if (tilemap.viewHeight % tilemap.tileHeight != 0) {
					tilemap.cacheRows++;
				}
				tilemap.cacheWidth = tilemap.cacheCols * tilemap.tileWidth;
				tilemap.cacheHeight = tilemap.cacheRows * tilemap.tileHeight;
				tilemap.cacheImage = Image.createImage(tilemap.cacheWidth, tilemap.cacheHeight);
				tilemap.cacheGraphics = tilemap.cacheImage.getGraphics();
			}
			tilemap.cacheReady = true;
			return;

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	public final void setViewOffset(int shiftX, int shiftY) {
		viewX = (short) shiftX;
		viewY = (short) shiftY;
	}

	/**
	 * Unsigned top and bottom 4 bits, the same split that load uses to fill tileSetB and tileSetA.
	 */
	public static int highNibble(byte value) {
		return (value & 0xff) >> 4;
	}

	public static int lowNibble(byte value) {
		return value & 0xf;
	}

	/**
	 * only 1 draws the flagged B tiles, only 2 draws the flagged C tiles, and any other value
	 * draws layer A plus the unflagged B and C tiles.
	 */
	public final void drawLayers(Graphics graphics, int offsetX, int offsetY, byte only) {
		// Cell range in view, end exclusive: a 240-pixel view at viewX 100 with 16-pixel tiles
		// covers columns 6 up to min(rowCount, 340/16 + 1 = 22).
		short startCol = (short) (viewX / tileWidth), startRow = (short) (viewY / tileHeight);
		if (startCol < 0) {
			startCol = 0;
		}
		if (startRow < 0) {
			startRow = 0;
		}
		int endCol = Math.min(rowCount, (short) ((short) (viewX + viewWidth) / tileWidth) + 1);
		int endRow = Math.min(colCount, (short) ((short) (viewY + viewHeight) / tileHeight) + 1);
		for (int y = startCol; y < endCol; y++) {
			for (int x = startRow; x < endRow; x++) {
				if (y >= 0 && x >= 0 && y < rowCount && x < colCount) {
					// Screen position is the cell's map pixel minus the view position plus the
					// caller's offset.
					int drawX = y * tileWidth - viewX + offsetX;
					int drawY = x * tileHeight - viewY + offsetY;
					if (only == 1) {
						int dF;
						if ((dF = (frameB[y][x] & 0xff) - 1) >= 0 && visibleB[y][x]) {
							ImageUtil.drawTile(graphics, tileImages[tileSetB[y][x]], dF, tileWidth, tileHeight, flipB[y][x], drawX, drawY);
						}

					} else if (only == 2) {
						int dF;
						if ((dF = (frameC[y][x] & 0xff) - 1) >= 0 && visibleC[y][x]) {
							ImageUtil.drawTile(graphics, tileImages[tileSetC[y][x]], dF, tileWidth, tileHeight, rotation[y][x], drawX, drawY);
						}

					} else {
						int f;
						if ((f = (frameA[y][x] & 0xff) - 1) >= 0) {
							ImageUtil.drawTile(graphics, tileImages[tileSetA[y][x]], f, tileWidth, tileHeight, flipA[y][x], drawX, drawY);
						}
						if ((f = (frameB[y][x] & 0xff) - 1) >= 0 && !visibleB[y][x]) {
							ImageUtil.drawTile(graphics, tileImages[tileSetB[y][x]], f, tileWidth, tileHeight, flipB[y][x], drawX, drawY);
						}
						if ((f = (frameC[y][x] & 0xff) - 1) >= 0 && !visibleC[y][x]) {
							ImageUtil.drawTile(graphics, tileImages[tileSetC[y][x]], f, tileWidth, tileHeight, rotation[y][x], drawX, drawY);
						}
					}
				}
			}
		}
	}

	/**
	 * Repaints the cells from (offsetX, offsetY) to (lastX, lastY) inclusive, counted in cells,
	 * into the wrapping cache; with 16 cache columns, cell 17 reuses column 1. Each slot is first
	 * cleared to fillColor, so cells outside the map stay blank. Only layer A and unflagged B
	 * tiles are drawn here, and the cache graphics must already exist.
	 */
	public final void renderCache(int offsetX, int offsetY, int lastX, int lastY) {
		cacheGraphics.setColor(fillColor);
		for (int x = offsetX; x <= lastX; x++) {
			int drawx = (x % cacheCols) * tileWidth;
			for (int y = offsetY; y <= lastY; y++) {
				int drawy = (y % cacheRows) * tileHeight;
				// Clipping to the slot keeps a tile from spilling into the neighbouring cache
				// slots.
				cacheGraphics.setClip(drawx, drawy, tileWidth, tileHeight);
				cacheGraphics.fillRect(drawx, drawy, tileWidth, tileHeight);
				if (x >= 0 && x < rowCount && y >= 0 && y < colCount) {
					int f;
					if ((f = (frameA[x][y] & 0xff) - 1) >= 0) {
						ImageUtil.drawTile(cacheGraphics, tileImages[tileSetA[x][y]], f, tileWidth, tileHeight, flipA[x][y], drawx, drawy);
					}
					if ((f = (frameB[x][y] & 0xff) - 1) >= 0 && !visibleB[x][y]) {
						ImageUtil.drawTile(cacheGraphics, tileImages[tileSetB[x][y]], f, tileWidth, tileHeight, flipB[x][y], drawx, drawy);
					}
				}
			}
		}
	}

	/**
	 * Option 0 tests bit 3 and any other option tests bit 7 of the low byte.
	 */
	private static boolean flagAt(short subject, byte option) {
		if (option == 0) {
			if (((subject & 255) >> 3 & 1) == 1) {
				return true;
			}

		} else if (((subject & 255) >> 7 & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Option 0 returns bits 0-2 and any other option returns bits 4-6, so the result is always
	 * 0..7.
	 */
	private static int subValueAt(short subject, byte option) {
		if (option == 0) {
			return (subject & 255) & 7;

		} else {
			return ((subject & 255) >> 4) & 7;
		}
	}

}
