/*
 * Generates resource files under root, each through write, which creates missing folders. Images
 * are painted as palette-index grids in Img, encoded as indexed PNG by png, chunk and zlib, then
 * reordered into .p files by writeP. Action files are built as Act objects of image regions,
 * frames and poses and serialized by bytes. Tables share the static table stream: begin starts a
 * buffer with a record count, unit and strings append to it, and end writes it, so each table must
 * be ended before the next begin. Maps and sounds are written directly with DataOutputStream.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's placeholder data into src/main/resources: plain filled shapes as .p images and
 * .pt palettes, the .n action files, the .tbd tables, the stage maps and two sounds, each in the
 * format its loader in the game reads. Run from the project root: java tools/MakeData.java
 */
public class MakeData {
	/**
	 * A relative path, resolved against the working directory by every write.
	 */
	static File root = new File("src/main/resources");

	public static void main(String[] args) throws Exception {
		images();
		actions();
		tables();
		maps();
		sounds();
	}

	// ---- images: indexed PNG (PLTE right after IHDR, index 0 transparent), stored as .p ----

	static final class Img {
		/**
		 * px holds one palette index per pixel, row by row, w * h bytes, all 0 (transparent) at
		 * first.
		 */
		final int w, h;
		final byte[] px;

		Img(int w, int h) {
			this.w = w;
			this.h = h;
			px = new byte[w * h];
		}

		/**
		 * Clips to the image: parts outside are dropped, so fill(-2, 0, 5, 1, i) on a width of 4
		 * sets only columns 0-2. Returns this so calls chain.
		 */
		Img fill(int x, int y, int fw, int fh, int index) {
			for (int j = Math.max(0, y); j < Math.min(h, y + fh); j++)
				for (int i = Math.max(0, x); i < Math.min(w, x + fw); i++)
					px[j * w + i] = (byte) index;
			return this;
		}

		// A filled box with a darker rim, the placeholder for one part.
		Img box(int x, int y, int fw, int fh) {
			// Rim in index 2 first, then index 1 one pixel in; with fw or fh of 2 or less the
			// inner fill covers nothing.
			fill(x, y, fw, fh, 2);
			return fill(x + 1, y + 1, fw - 2, fh - 2, 1);
		}
	}

	/**
	 * A PNG chunk: the data length, the four type bytes and data, then the CRC32 taken over type
	 * and data only; a type shorter than four characters makes arraycopy throw.
	 */
	static byte[] chunk(String type, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(data.length);
		byte[] td = new byte[4 + data.length];
		System.arraycopy(type.getBytes("ISO-8859-1"), 0, td, 0, 4);
		System.arraycopy(data, 0, td, 4, data.length);
		d.write(td);
		CRC32 crc = new CRC32();
		crc.update(td);
		d.writeInt((int) crc.getValue());
		return b.toByteArray();
	}

	/**
	 * Deflater's default output carries the zlib header and checksum that IDAT needs; the loop
	 * drains it in 4 KB pieces until finished.
	 */
	static byte[] zlib(byte[] data) {
		Deflater def = new Deflater(9);
		def.setInput(data);
		def.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!def.finished())
			out.write(buf, 0, def.deflate(buf));
		return out.toByteArray();
	}

	// palette: {rgb, alpha} for indexes 1..3; index 0 is transparent.
	static byte[] png(Img img, int[] rgb, int[] alpha) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		// The standard eight-byte PNG signature.
		d.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
		ByteArrayOutputStream ih = new ByteArrayOutputStream();
		DataOutputStream id = new DataOutputStream(ih);
		id.writeInt(img.w);
		id.writeInt(img.h);
		// Bit depth 8, colour type 3 (indexed), then default compression, filter and no interlace.
		id.write(new byte[] { 8, 3, 0, 0, 0 });
		d.write(chunk("IHDR", ih.toByteArray()));
		d.write(chunk("PLTE", plte(rgb)));
		// Index 0 gets alpha 0; indexes 1-3 are opaque unless an alpha array is given.
		byte[] t = new byte[4];
		for (int i = 0; i < 4; i++)
			t[i] = (byte) (i == 0 ? 0 : alpha == null ? 255 : alpha[i - 1]);
		d.write(chunk("tRNS", t));
		// Each row is prefixed by a filter byte, left 0 (none), so a row takes w + 1 bytes.
		byte[] raw = new byte[(img.w + 1) * img.h];
		for (int y = 0; y < img.h; y++)
			System.arraycopy(img.px, y * img.w, raw, y * (img.w + 1) + 1, img.w);
		d.write(chunk("IDAT", zlib(raw)));
		d.write(chunk("IEND", new byte[0]));
		return o.toByteArray();
	}

	/**
	 * Four RGB entries in 12 bytes: index 0 stays black, and rgb[0..2] fill indexes 1-3; each cast
	 * keeps the low 8 bits of the shifted channel.
	 */
	static byte[] plte(int[] rgb) {
		byte[] p = new byte[12];
		for (int i = 0; i < 3; i++) {
			p[3 + i * 3] = (byte) (rgb[i] >> 16);
			p[4 + i * 3] = (byte) (rgb[i] >> 8);
			p[5 + i * 3] = (byte) rgb[i];
		}
		return p;
	}

	// A colour, its darker rim and a light tone.
	static int[] tones(int c) {
		// For 0x3060d0: the rim is halved to 0x183068 and the light tone adds 80 per channel with
		// a cap, giving 0x80b0ff. box paints index 1 with c and its rim with the darker tone;
		// index 3 is the light tone.
		int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
		return new int[] { c, (r / 2) << 16 | (g / 2) << 8 | b / 2, Math.min(255, r + 80) << 16 | Math.min(255, g + 80) << 8 | Math.min(255, b + 80) };
	}

	// .p: 4-byte body length, then the PNG body after IHDR's type (IEND left off) in 100-byte
	// blocks, last block first.
	static void writeP(String path, Img img, int color, int[] alpha) throws IOException {
		byte[] png = png(img, tones(color), alpha);
		// Drops the 8-byte signature and IHDR's length and type (16 bytes) and the 12-byte IEND.
		// For n = 250: k = 50 and blocks = 2, so bytes 216-265 go first, then 116-215, then
		// 16-115; when n is a multiple of 100 the first write is empty.
		int n = png.length - 16 - 12;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		new DataOutputStream(o).writeInt(n);
		int k = n % 100, blocks = n / 100;
		o.write(png, 16 + blocks * 100, k);
		for (int b = blocks - 1; b >= 0; b--)
			o.write(png, 16 + b * 100, 100);
		write(path, o.toByteArray());
	}

	// .pt: 4 bytes, then the PLTE data and its CRC that replace the image's own.
	static void writePt(String path, int color) throws IOException {
		// The chunk is length (0-3), type (4-7), 12 data bytes (8-19) and CRC (20-23); copying 16
		// bytes from 8 takes the data and CRC, and f[0..3] hold the length 12.
		byte[] c = chunk("PLTE", plte(tones(color)));
		byte[] f = new byte[20];
		f[3] = 12;
		System.arraycopy(c, 8, f, 4, 16);
		write(path, f);
	}

	static void write(String path, byte[] data) throws IOException {
		File f = new File(root, path);
		// Creates folders such as pic/ and action/ on first use.
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(f);
		o.write(data);
		o.close();
	}

	// Seven-segment digits, 10 glyphs in a row.
	static Img digits(int gw, int gh) {
		Img img = new Img(gw * 10, gh);
		// One mask per digit. From the fills below, bit 0 is the top bar, bits 1 and 2 the right
		// side's upper and lower halves, bit 3 the bottom, bits 4 and 5 the left side's lower and
		// upper halves, and bit 6 the middle.
		int[] seg = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };
		// Stroke t is gw / 5 but at least 1, m the middle row; digits(6, 9) gives t = 1 and m = 4,
		// each glyph 4 wide with a pixel gap on each side.
		int t = Math.max(1, gw / 5), m = gh / 2;
		for (int d = 0; d < 10; d++) {
			int x = d * gw + 1, w = gw - 2;
			if ((seg[d] & 1) != 0) img.fill(x, 0, w, t, 1);
			if ((seg[d] & 2) != 0) img.fill(x + w - t, 0, t, m + 1, 1);
			if ((seg[d] & 4) != 0) img.fill(x + w - t, m, t, gh - m, 1);
			if ((seg[d] & 8) != 0) img.fill(x, gh - t, w, t, 1);
			if ((seg[d] & 16) != 0) img.fill(x, m, t, gh - m, 1);
			if ((seg[d] & 32) != 0) img.fill(x, 0, t, m + 1, 1);
			if ((seg[d] & 64) != 0) img.fill(x, m - t / 2, w, t, 1);
		}
		return img;
	}

	static Img strip(int cells, int size) {
		Img img = new Img(cells * size, size);
		for (int i = 0; i < cells; i++)
			img.box(i * size + 2, 2, size - 4, size - 4).fill(i * size + 4, 4, 2 + i % 5 * 2, 3, 3);
		return img;
	}

	static void images() throws IOException {
		writeP("pic/num.p", digits(6, 9), 0xffffff, null);
		writeP("pic/num_big.p", digits(8, 12), 0xffd020, null);
		writeP("pic/flash.p", new Img(16, 16).box(2, 2, 12, 12), 0xf0f0f0, null);
		writeP("pic/gold.p", new Img(12, 12).box(1, 1, 10, 10), 0xf0c020, null);
		writeP("pic/icon_equip.p", strip(10, 16), 0xa0a0b0, null);
		writeP("pic/icon_prop.p", strip(7, 16), 0xd04040, null);
		writeP("pic/icon_skill0.p", strip(8, 16), 0x3070e0, null);
		writeP("pic/icon_skill1.p", strip(6, 16), 0x30b040, null);
		writeP("pic/icon_skill2.p", strip(2, 16), 0xe08020, null);
		// Four 16-pixel tiles: solid indexes 1, 2 and 3, then a boxed one; the specks put index 3
		// on the first.
		Img tiles = new Img(64, 16).fill(0, 0, 16, 16, 1).fill(16, 0, 16, 16, 2).fill(32, 0, 16, 16, 3).box(48, 0, 16, 16);
		tiles.fill(4, 6, 2, 2, 3).fill(10, 11, 2, 2, 3);
		writeP("map/t0.p", tiles, 0x3c8c3c, null);
		writeP("action/hero.p", new Img(64, 40).box(0, 0, 24, 40).box(24, 0, 40, 16), 0x3060d0, null);
		writeP("action/hero_weapon.p", new Img(24, 6).box(0, 0, 24, 6), 0xc0c0c8, null);
		writeP("action/avatar_s_10.p", new Img(16, 16).box(0, 0, 16, 16), 0xf0c090, null);
		writeP("action/avatar_s_11.p", new Img(16, 16).box(0, 0, 16, 16).fill(0, 0, 16, 5, 2), 0xe0b080, null);
		writeP("action/partner.p", new Img(64, 40).box(0, 0, 24, 40).box(24, 0, 12, 12).box(36, 0, 16, 8).box(52, 0, 12, 12), 0xe070b0, null);
		writeP("action/m1.p", new Img(60, 36).box(0, 0, 28, 36).box(28, 0, 32, 14), 0x8c5a30, null);
		writeP("action/boss.p", new Img(104, 56).box(0, 0, 48, 56).box(48, 0, 56, 24), 0x7030a0, null);
		writePt("action/red.pt", 0xc02020);
		writePt("action/green.pt", 0x30a030);
		// These files are the p221-p225 palettes that the boss records in unit.tbd name.
		int[] bossColors = { 0xa02060, 0x2060a0, 0x606060, 0xa0a020, 0xc04000 };
		for (int i = 0; i < 5; i++)
			writePt("action/p" + (221 + i) + ".pt", bossColors[i]);
		// Alpha for indexes 1-3 of the effect images, leaving them partly see-through.
		int[] half = { 170, 120, 220 };
		String[][] fx = { { "skill_12_0", "skill_12_1", "skill_10", "skill_08", "skill_01", "skill_gun1", "skill_05", "skill_gun2", "skill_02",
				"skill_06", "skill_07", "skill_up", "skill_16", "skill_17", "skill_09", "skill_14", "skill_20", "hit", "effect", "die", "status" } };
		// Paired with fx[0] by position; both hold 21 entries, and a shorter colour list would
		// make the loop below throw.
		int[] fxColors = { 0xa0e0ff, 0x80c0ff, 0x40a0ff, 0xffd040, 0xff6020, 0x909090, 0xff2080, 0x909090, 0xff80c0, 0x40ff80, 0xff4040,
				0xffff80, 0xff6000, 0x8040ff, 0xff2020, 0x20c0ff, 0xffa0ff, 0xffffff, 0x80ffff, 0xd0d0d0, 0xc0ff40 };
		for (int i = 0; i < fx[0].length; i++)
			writeP("action/" + fx[0][i] + ".p", new Img(64, 64).box(0, 0, 64, 64), fxColors[i], half);
		// A full 240×160 image, matching the region that actions() sets for skill_03's first part.
		writeP("action/skill_03.p", new Img(240, 160).box(0, 0, 240, 160), 0xffffff, new int[] { 90, 60, 120 });
		writeP("action/skill_04.p", new Img(64, 64).box(0, 0, 64, 64), 0xffe060, half);
	}

	// ---- action files ----

	static final class Frame {
		/**
		 * Each piece is {image, part, 0, x, y}; the third value is written as a byte and is 0
		 * here. A null hit or body writes no boxes.
		 */
		final List<int[]> pieces = new ArrayList<int[]>();
		int[][] hit, body;
		int[] main = { 0, 0, 0, 0 };

		Frame piece(int image, int part, int x, int y) {
			pieces.add(new int[] { image, part, 0, x, y });
			return this;
		}
	}

	static final class Act {
		/**
		 * One list of {x, y, w, h} regions per image; w and h are written as bytes, so only their
		 * low 8 bits are kept.
		 */
		final List<List<int[]>> parts = new ArrayList<List<int[]>>();
		final List<Frame> frames = new ArrayList<Frame>();
		final List<List<int[]>> poses = new ArrayList<List<int[]>>();
		int width, height;

		Act(int width, int height) {
			this.width = width;
			this.height = height;
		}

		Act image(int[]... regions) {
			List<int[]> l = new ArrayList<int[]>();
			for (int[] r : regions)
				l.add(r);
			parts.add(l);
			return this;
		}

		/**
		 * Returns the frame's index, which poses use to refer to it.
		 */
		int frame(Frame f) {
			frames.add(f);
			return frames.size() - 1;
		}

		// A pose of n frames; active frames deal damage, visible ones can be hit.
		void pose(int n, int frameA, int frameB, int dx, int dy, int[] active, boolean visible) {
			List<int[]> p = new ArrayList<int[]>();
			for (int i = 0; i < n; i++) {
				boolean on = false;
				for (int a : active)
					on |= a == i;
				p.add(new int[] { on || i % 2 == 1 ? frameB : frameA, dx, dy, on ? 1 : 0, visible ? 1 : 0 });
			}
			poses.add(p);
		}

		/**
		 * Layout: part count, each image's regions; frame count, each frame's pieces, hit and body
		 * boxes and main; width and height; then each pose's entries. The whole buffer is
		 * zlib-compressed, so readers must inflate before parsing.
		 */
		byte[] bytes() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeByte(parts.size());
			for (List<int[]> l : parts) {
				d.writeShort(l.size());
				for (int[] r : l) {
					d.writeShort(r[0]);
					d.writeShort(r[1]);
					d.writeByte(r[2]);
					d.writeByte(r[3]);
				}
			}
			d.writeShort(frames.size());
			for (Frame f : frames) {
				d.writeByte(f.pieces.size());
				for (int[] p : f.pieces) {
					d.writeByte(p[0]);
					d.writeShort(p[1]);
					d.writeByte(p[2]);
					d.writeShort(p[3]);
					d.writeShort(p[4]);
				}
				boxes(d, f.hit);
				boxes(d, f.body);
				for (int v : f.main)
					d.writeShort(v);
			}
			d.writeByte(width);
			d.writeByte(height);
			d.writeShort(poses.size());
			for (List<int[]> p : poses) {
				d.writeByte(p.size());
				for (int[] e : p) {
					d.writeShort(e[0]);
					d.writeShort(e[1]);
					d.writeShort(e[2]);
					d.writeBoolean(e[3] != 0);
					d.writeBoolean(e[4] != 0);
				}
			}
			return zlib(b.toByteArray());
		}
	}

	/**
	 * A presence flag, then the box count and every value as a short; the box length itself is not
	 * written, and each box here has four values.
	 */
	static void boxes(DataOutputStream d, int[][] boxes) throws IOException {
		d.writeBoolean(boxes != null);
		if (boxes != null) {
			d.writeInt(boxes.length);
			for (int[] box : boxes)
				for (int v : box)
					d.writeShort(v);
		}
	}

	/**
	 * An empty active list: the pose deals no damage.
	 */
	static final int[] NONE = {};

	// A fighter: standing, striking, hurt and fallen frames for each side, poses action * 2 + side.
	static Act fighter(int w, int h, int bw, int bh, int lw, int lh, int reach, int walk, int[] poseLengths, int[][] activeAt, boolean headAndWeapon) {
		// Per side: stand, strike (3 pixels toward the front), hurt (2 pixels back) and fallen
		// (part 1, lying). Actions 0 and 3 stand, 1 walks with dx of -walk or walk, 2 is hurt, 4
		// lies invisible, and 5 and above alternate stand and strike with activeAt[act] damaging;
		// activeAt is unused below 5, hence the nulls.
		Act a = new Act(w, h);
		int x0 = (w - bw) / 2;
		int[][] frames = new int[2][4];
		for (int s = 0; s < 2; s++) {
			// Side 0 reaches left of the sprite: with reach 36 the box starts at -32 and spans to
			// 4; side 1 starts at w - 4.
			int front = s == 0 ? -reach + 4 : w - 4;
			int[][] body = { { x0, h - bh, bw, bh } };
			int[] main = { x0, h - bh, bw, bh };
			Frame stand = new Frame().piece(0, 0, x0, h - bh), strike = new Frame().piece(0, 0, x0 + (s == 0 ? -3 : 3), h - bh);
			Frame hurt = new Frame().piece(0, 0, x0 + (s == 0 ? 2 : -2), h - bh), fallen = new Frame().piece(0, 1, (w - lw) / 2, h - lh);
			if (headAndWeapon) {
				// Piece image 1 is the weapon and image 2 the avatar, in the order hero.image adds
				// them; parts only have to exist by the time bytes runs.
				stand.piece(1, 0, s == 0 ? x0 - 16 : x0 + bw - 8, h - bh / 2).piece(2, 0, x0 + (bw - 16) / 2, h - bh - 8);
				strike.piece(1, 0, s == 0 ? x0 - 24 : x0 + bw, h - bh / 2 - 2).piece(2, 0, x0 + (bw - 16) / 2 + (s == 0 ? -3 : 3), h - bh - 8);
				hurt.piece(2, 0, x0 + (bw - 16) / 2, h - bh - 6);
				fallen.piece(2, 0, s == 0 ? 0 : w - 16, h - lh - 4);
			}
			for (Frame f : new Frame[] { stand, strike, hurt })
				f.body = body;
			stand.main = strike.main = hurt.main = main;
			fallen.main = new int[] { 0, h - lh, w, lh };
			strike.hit = new int[][] { { front, h - bh, reach, bh } };
			// All four frames share strike's hit box array, so which frames damage is set only by
			// each pose's active list.
			stand.hit = hurt.hit = fallen.hit = strike.hit;
			frames[s] = new int[] { a.frame(stand), a.frame(strike), a.frame(hurt), a.frame(fallen) };
		}
		for (int act = 0; act < poseLengths.length; act++)
			for (int s = 0; s < 2; s++) {
				int[] f = frames[s];
				int n = poseLengths[act];
				if (act == 0 || act == 3)
					a.pose(n, f[0], f[0], 0, 0, NONE, true);
				else if (act == 1)
					a.pose(n, f[0], f[0], s == 0 ? -walk : walk, 0, NONE, true);
				else if (act == 2)
					a.pose(n, f[2], f[2], 0, 0, NONE, true);
				else if (act == 4)
					a.pose(n, f[3], f[3], 0, 0, NONE, false);
				else
					a.pose(n, f[0], f[1], 0, 0, activeAt[act], true);
			}
		return a;
	}

	// An effect: each pose loops n frames of one image part; active frames hit within the box.
	static Act effect(int images, int w, int h, int poses, int n, int[] active, int[] hitBox) {
		Act a = new Act(w, h);
		// Each image gets one region capped at 64×64; pose p's two frames alternate a 2-pixel
		// shift, and odd poses start 4 pixels further right.
		for (int i = 0; i < images; i++)
			a.image(new int[] { 0, 0, Math.min(w, 64), Math.min(h, 64) });
		for (int p = 0; p < poses; p++) {
			Frame f = new Frame(), g = new Frame();
			for (int i = 0; i < images; i++) {
				f.piece(i, 0, p % 2 * 4, Math.max(0, hitBox[1]));
				g.piece(i, 0, p % 2 * 4 + 2, Math.max(0, hitBox[1]) + 2);
			}
			f.hit = g.hit = new int[][] { hitBox };
			f.main = g.main = hitBox;
			a.pose(n, a.frame(f), a.frame(g), 0, 0, active, false);
		}
		return a;
	}

	static void act(String name, Act a) throws IOException {
		write("action/" + name + ".n", a.bytes());
	}

	static int[] range(int from, int to) {
		int[] r = new int[to - from];
		for (int i = from; i < to; i++)
			r[i - from] = i;
		return r;
	}

	static void actions() throws IOException {
		int[][] heroActive = new int[18][];
		int[] heroLengths = new int[18];
		for (int i = 0; i < 18; i++) {
			// Actions 0-3 get 4 frames, 4 gets 6, 5-10 get 4, 11-17 get 6; 5-10 damage on frame 1,
			// 13 and 16 on frame 2. 18 actions give 36 poses.
			heroLengths[i] = i < 4 ? 4 : i == 4 ? 6 : i <= 10 ? 4 : 6;
			heroActive[i] = i >= 5 && i <= 10 ? new int[] { 1 } : i == 13 || i == 16 ? new int[] { 2 } : NONE;
		}
		Act hero = fighter(32, 48, 24, 40, 40, 16, 36, 4, heroLengths, heroActive, true);
		hero.image(new int[] { 0, 0, 24, 40 }, new int[] { 24, 0, 40, 16 }).image(new int[] { 0, 0, 24, 6 }).image(new int[] { 0, 0, 16, 16 });
		act("hero", hero);

		int[] unitLengths = { 4, 4, 4, 2, 6, 6, 6 };
		int[][] unitActive = { null, null, null, null, null, { 2 }, { 2 } };
		// Monsters skip head and weapon, so one image holds both the standing and lying regions.
		act("m1", fighter(32, 40, 28, 36, 32, 14, 30, 3, unitLengths, unitActive, false).image(new int[] { 0, 0, 28, 36 }, new int[] { 28, 0, 32, 14 }));
		int[] bossLengths = { 4, 4, 4, 2, 8, 8, 24 };
		// The boss's action 6 runs 24 frames with no damaging frame.
		int[][] bossActive = { null, null, null, null, null, { 3 }, NONE };
		act("boss", fighter(56, 56, 48, 56, 56, 24, 44, 2, bossLengths, bossActive, false).image(new int[] { 0, 0, 48, 56 }, new int[] { 48, 0, 56, 24 }));

		// The partner: actions 0-6, then her overlay (14, 15), charge (16, 17), shots (18-21) and
		// burst charge (22).
		Act partner = fighter(32, 48, 24, 40, 24, 12, 20, 4, new int[] { 4, 4, 4, 2, 6, 8, 8 }, new int[][] { null, null, null, null, null, NONE, NONE }, false);
		partner.image(new int[] { 0, 0, 24, 40 }, new int[] { 24, 0, 12, 12 }, new int[] { 36, 0, 16, 8 }, new int[] { 52, 0, 12, 12 });
		int orb = partner.frame(new Frame().piece(0, 1, 0, 0)), orb2 = partner.frame(new Frame().piece(0, 1, 0, -2));
		int charge = partner.frame(new Frame().piece(0, 3, 0, 0)), charge2 = partner.frame(new Frame().piece(0, 3, 1, 1));
		Frame shot = new Frame().piece(0, 2, 0, 0);
		shot.hit = new int[][] { { 0, -4, 16, 16 } };
		// shotA and shotB are one frame carrying the hit box, so the shot pose does not alternate
		// and both its frames are active.
		int shotA = partner.frame(shot), shotB = shotA;
		partner.pose(4, orb, orb2, 0, 0, NONE, false);
		partner.pose(4, orb, orb2, 0, 0, NONE, false);
		partner.pose(4, charge, charge2, 0, 0, NONE, false);
		partner.pose(4, charge, charge2, 0, 0, NONE, false);
		for (int i = 0; i < 4; i++)
			partner.pose(2, shotA, shotB, 0, 0, new int[] { 0, 1 }, false);
		partner.pose(8, charge, charge2, 0, 0, NONE, false);
		act("partner", partner);

		act("skill_12", effect(2, 64, 64, 1, 20, new int[] { 2, 9, 16 }, new int[] { -16, -16, 64, 80 }));
		act("skill_10", effect(1, 64, 48, 2, 12, new int[] { 3, 9 }, new int[] { 0, 0, 64, 48 }));
		act("skill_08", effect(1, 64, 64, 4, 8, new int[] { 0, 4 }, new int[] { -24, -8, 80, 64 }));
		act("skill_01", effect(2, 60, 60, 2, 10, new int[] { 4 }, new int[] { 0, 0, 60, 60 }));
		act("skill_05", effect(3, 40, 50, 2, 8, new int[] { 3 }, new int[] { 0, 0, 40, 50 }));
		Act screen = effect(2, 240, 160, 1, 24, new int[] { 4, 12, 20 }, new int[] { 0, 0, 240, 160 });
		// Frames 0 and 1 are the single pose's two frames; each gets a second piece 160 pixels
		// lower, and part 0 of image 0 is widened back past the 64×64 cap.
		screen.frames.get(0).piece(0, 0, 0, 160);
		screen.frames.get(1).piece(0, 0, 0, 160);
		screen.parts.get(0).set(0, new int[] { 0, 0, 240, 160 });
		act("skill_03", screen);
		act("skill_06", effect(1, 32, 32, 1, 8, NONE, new int[] { 0, 0, 32, 32 }));
		act("skill_07", effect(1, 32, 32, 1, 8, NONE, new int[] { 0, 0, 32, 32 }));
		act("skill_up", effect(1, 32, 48, 1, 12, NONE, new int[] { 0, 0, 32, 48 }));
		// range(0, 4) marks every frame of the 4-frame pose active.
		act("skill_16", effect(1, 24, 24, 4, 4, range(0, 4), new int[] { 0, 36, 24, 40 }));
		act("skill_17", effect(1, 64, 64, 2, 16, new int[] { 3, 9 }, new int[] { -40, -10, 128, 80 }));
		Act chase = effect(1, 40, 48, 2, 6, new int[] { 2 }, new int[] { -8, 0, 48, 48 });
		// Clears the active flag in pose 0, so only pose 1 damages.
		for (int[] e : chase.poses.get(0))
			e[3] = 0;
		act("skill_09", chase);
		act("skill_14", effect(1, 64, 64, 2, 14, new int[] { 4, 10 }, new int[] { 0, 0, 96, 64 }));
		act("skill_20", effect(1, 16, 12, 1, 4, range(0, 4), new int[] { 0, -4, 16, 20 }));
		act("hit", effect(1, 16, 16, 2, 4, NONE, new int[] { 0, 0, 16, 16 }));
		act("effect", effect(1, 16, 16, 1, 4, NONE, new int[] { 0, 0, 16, 16 }));
		act("die", effect(1, 32, 32, 1, 8, NONE, new int[] { 0, 0, 32, 32 }));
		// Status overlays: the effectId icons, and poses 0-4 for the hit timers and 5 when slot 1 ends.
		act("status", effect(1, 16, 16, 6, 4, NONE, new int[] { 0, 0, 16, 16 }));
	}

	// ---- tables ----

	static DataOutputStream table;
	/**
	 * Shared by begin, strings, unit and end; begin replaces both, so a table not yet ended is
	 * lost.
	 */
	static ByteArrayOutputStream tableBytes;

	static DataOutputStream begin(int count) throws IOException {
		tableBytes = new ByteArrayOutputStream();
		table = new DataOutputStream(tableBytes);
		table.writeInt(count);
		return table;
	}

	/**
	 * The count is one byte, so at most 255 strings; writeUTF prefixes each with its length.
	 */
	static void strings(String... s) throws IOException {
		table.writeByte(s.length);
		for (String v : s)
			table.writeUTF(v);
	}

	// One unit record in the order Game.readUnits reads; slots: {damage, growth, cooldown, chance, reach x, reach up, reach down}.
	static void unit(int group, int layer, String name, String file, String[] images, String[] palettes, int hp, int hpGrowth, int exp, int gold,
			int defense, int crit, int hit, int dodge, int[]... slots) throws IOException {
		DataOutputStream d = table;
		d.writeByte(group);
		d.writeShort(layer);
		d.writeUTF(name);
		d.writeUTF(file);
		strings(images);
		strings(palettes);
		d.writeInt(hp);
		d.writeShort(hpGrowth);
		d.writeInt(exp);
		d.writeShort(gold);
		d.writeInt(defense);
		// Each of defense, crit, hit and dodge is followed by a fixed short (1, 20, 10, 10) that
		// no call varies.
		d.writeShort(1);
		d.writeInt(crit);
		d.writeShort(20);
		d.writeInt(hit);
		d.writeShort(10);
		d.writeInt(dodge);
		d.writeShort(10);
		d.writeByte(slots.length);
		// Seven values per slot: damage as an int, growth and cooldown as shorts, chance as a
		// byte, then the three reach values as shorts.
		for (int[] s : slots) {
			d.writeInt(s[0]);
			d.writeShort(s[1]);
			d.writeShort(s[2]);
			d.writeByte(s[3]);
			for (int i = 4; i < 7; i++)
				d.writeShort(s[i]);
		}
	}

	static void end(String path) throws IOException {
		write(path, tableBytes.toByteArray());
	}

	static void tables() throws IOException {
		String[] noPalette = {};
		// The count must match the units written: the hero and the partner, whose record has four
		// slots.
		begin(2);
		unit(0, -1, "艾斯", "hero", new String[] { "hero", "hero_weapon", "avatar_s_10" }, noPalette, 200, 30, 60, 8, 5, 500, 9000, 500,
				new int[] { 30, 5, 0, 0, 0, 0, 0 });
		unit(14, -2, "阿希娜", "partner", new String[] { "partner" }, noPalette, 0, 0, 0, 0, 0, 0, 0, 0, new int[] { 0, 0, 40, 40, 60, 24, 24 },
				new int[] { 0, 0, 80, 30, 100, 30, 30 }, new int[] { 0, 0, 100, 30, 50, 30, 30 }, new int[] { 0, 0, 60, 40, 120, 20, 20 });
		end("actor.tbd");

		String[] boss = { "boss" };
		// Eight records; the boss records name the palettes written by images().
		begin(8);
		unit(9, 0, "山贼", "m1", new String[] { "m1" }, noPalette, 120, 20, 30, 50, 0, 300, 8000, 800, new int[] { 15, 3, 20, 60, 30, 14, 14 });
		unit(9, 0, "红山贼", "m1", new String[] { "m1" }, new String[] { "red" }, 180, 30, 50, 80, 0, 500, 8500, 800, new int[] { 20, 4, 20, 60, 30, 14, 14 });
		int[] melee = { 20, 5, 20, 50, 40, 16, 16 };
		unit(10, 221, "火焰魔", "boss", boss, new String[] { "p221" }, 600, 60, 200, 300, 0, 500, 8500, 500, melee, new int[] { 30, 5, 60, 30, 120, 30, 30 });
		unit(10, 222, "冰霜魔", "boss", boss, new String[] { "p222" }, 600, 60, 200, 300, 0, 500, 8500, 500, melee, new int[] { 30, 5, 60, 30, 140, 40, 40 });
		unit(10, 223, "暗影魔", "boss", boss, new String[] { "p223" }, 700, 60, 250, 400, 0, 500, 8500, 500, new int[] { 30, 5, 60, 40, 80, 30, 30 },
				new int[] { 15, 3, 100, 30, 160, 60, 60 });
		unit(10, 224, "召唤师", "boss", boss, new String[] { "p224" }, 700, 60, 250, 400, 0, 500, 8500, 500, melee, new int[] { 10, 2, 120, 30, 160, 60, 60 });
		unit(10, 225, "炎龙", "boss", boss, new String[] { "p225" }, 800, 60, 300, 500, 0, 500, 8500, 500, melee, new int[] { 40, 5, 60, 40, 200, 20, 20 });
		unit(16, 0, "小鬼", "m1", new String[] { "m1" }, new String[] { "green" }, 80, 10, 10, 20, 0, 300, 8000, 500, new int[] { 10, 2, 20, 60, 30, 14, 14 });
		end("unit.tbd");

		String[][] props = { { "治疗药剂", "恢复100点生命" }, { "魔力药剂", "恢复50点魔法" }, { "匠神石", "强化百分百成功" }, { "极致的龙血石", "生命+10%" },
				{ "极致的圣月石", "防御+10%" }, { "极致的战魂石", "攻击+10%" }, { "极致的魔神石", "命中+3%" } };
		// Parallel to props: group per item, and an amount only for the first two.
		int[] groups = { 0, 1, 6, 2, 3, 4, 5 }, counts = { 100, 50, 0, 0, 0, 0, 0 };
		begin(props.length);
		for (int i = 0; i < props.length; i++) {
			table.writeUTF(props[i][0]);
			table.writeUTF(props[i][1]);
			table.writeByte(i);
			table.writeByte(groups[i]);
			table.writeByte(i < 3 ? 0 : 4);
			table.writeInt(counts[i]);
			table.writeShort(i);
			// Each stone sets one of these four ints by its index (10, or 300 for the last); the
			// rest stay 0.
			table.writeInt(i == 3 ? 10 : 0);
			table.writeInt(i == 5 ? 10 : 0);
			table.writeInt(i == 4 ? 10 : 0);
			table.writeInt(i == 6 ? 300 : 0);
		}
		end("item.tbd");

		String[] equips = { "铁剑", "皮甲", "头盔", "护腕", "靴子", "戒指", "项链" };
		begin(equips.length);
		for (int i = 0; i < equips.length; i++) {
			table.writeUTF(equips[i]);
			table.writeUTF(equips[i] + "。");
			// Only the first equipment names an avatar image, one written by images().
			table.writeUTF(i == 0 ? "avatar_s_11" : "");
			table.writeByte(i);
			table.writeByte(1);
			table.writeByte(i);
			table.writeShort(i == 1 ? 20 : 0);
			table.writeShort(i == 2 ? 10 : 0);
			table.writeShort(i == 0 ? 15 : i == 3 ? 5 : 0);
			table.writeShort(i == 1 || i == 4 ? 6 : i == 2 ? 3 : 0);
			table.writeShort(i == 5 ? 300 : 0);
			table.writeShort(i == 6 ? 200 : 0);
			table.writeShort(i == 4 ? 200 : 0);
		}
		end("equip.tbd");

		// The colour table bypasses begin, so it has no leading count, only two string lists.
		tableBytes = new ByteArrayOutputStream();
		table = new DataOutputStream(tableBytes);
		strings("ff4040", "ffe040", "40ff40");
		strings("ffffff", "40ff40", "4080ff", "ff8000");
		end("color.tbd");

		String[][] damage = { { "重斩", "近身重击" }, { "时停", "时间静止，全屏伤害" }, { "剑气", "远距离剑气" }, { "护体", "环身剑气" }, { "突刺", "前方突刺" },
				{ "乱舞", "五连击" }, { "天雷", "全屏雷击" }, { "裂地", "近身猛击" } };
		// Learning skill 1 is refused in SkillTest until skill 0 is learned, matching its "0,-1"
		// list.
		String[] prereq = { "-1", "0,-1", "0,-1", "2,-1", "0,-1", "4,-1", "1,-1", "0,-1" };
		begin(damage.length);
		for (int i = 0; i < damage.length; i++) {
			table.writeByte(i);
			table.writeUTF(damage[i][0]);
			table.writeUTF(damage[i][1]);
			table.writeUTF(prereq[i]);
			table.writeByte(3);
			// Values rise with the index: skill 7 writes 55 and "24,26,28".
			table.writeShort(20 + i * 5);
			table.writeUTF("30,40,50");
			table.writeUTF((10 + i * 2) + "," + (12 + i * 2) + "," + (14 + i * 2));
			table.writeUTF("150,30");
			table.writeUTF("0");
		}
		end("damageSkill.tbd");

		String[][] passive = { { "强体", "生命上限提升" }, { "冥想", "魔法上限提升" }, { "铁壁", "防御提升" }, { "精准", "命中提升" }, { "力量", "攻击提升" },
				{ "全能", "全属性提升" } };
		begin(passive.length);
		for (int i = 0; i < passive.length; i++) {
			table.writeByte(i);
			table.writeUTF(passive[i][0]);
			table.writeUTF(passive[i][1]);
			// Passive 0's first value, 10, is the 10 percent max-hp rise SkillTest expects.
			table.writeUTF(i == 3 ? "300,600,900" : "10,20,30");
			table.writeByte(3);
			table.writeUTF(i == 5 ? "0,4,-1" : "-1");
		}
		end("passiveSkill.tbd");

		String[][] other = { { "守护", "防御暂时提升" }, { "狂暴", "攻击暂时提升" } };
		begin(other.length);
		for (int i = 0; i < other.length; i++) {
			table.writeByte(i);
			table.writeUTF(other[i][0]);
			table.writeUTF(other[i][1]);
			table.writeByte(3);
			table.writeShort(150);
			table.writeUTF("100,150,200");
			table.writeUTF("20,30,40");
			table.writeUTF("15,18,21");
		}
		end("otherSkill.tbd");
	}

	// ---- maps: mode 0 tiles, mode 1 spawn lists ----

	static void maps() throws IOException {
		// Each spawn is written as a byte then two shorts; the byte never exceeds 6, below the 8
		// records in unit.tbd.
		int[][][] spawns = { { { 0, 260, 160 }, { 0, 340, 250 }, { 1, 420, 200 } }, { { 0, 260, 250 }, { 2, 380, 140 }, { 3, 420, 230 } },
				{ { 1, 300, 250 }, { 4, 400, 160 } }, { { 0, 280, 250 }, { 5, 400, 150 }, { 6, 420, 230 } }, { { 1, 260, 160 }, { 1, 340, 250 }, { 0, 400, 200 }, { 2, 420, 140 } } };
		int cols = 30, rows = 20;
		for (int stage = 0; stage < spawns.length; stage++) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeByte(0);
			d.writeByte(1);
			d.writeUTF("/t0.p");
			d.writeShort(16);
			d.writeShort(16);
			d.writeShort(cols);
			d.writeShort(rows);
			d.writeInt(0x204020);
			// Cells go column by column: x outer, y inner.
			for (int x = 0; x < cols; x++)
				for (int y = 0; y < rows; y++) {
					// Rows 0-4 take tile 4; below, tile 3 when (7x + 3y + stage) % 11 is 0, else 2
					// when (x + y) % 5 is 0, else 1; x = 0, y = 11 on stage 0 gives 33, so tile 3.
					int tile = y < 5 ? 4 : (x * 7 + y * 3 + stage) % 11 == 0 ? 3 : (x + y) % 5 == 0 ? 2 : 1;
					// Eight bytes per cell, the tile in the third.
					d.write(new byte[] { 0, 0, (byte) tile, 0, 0, 0, 0, 0 });
				}
			write("map/map" + stage + ".m", b.toByteArray());
			b = new ByteArrayOutputStream();
			d = new DataOutputStream(b);
			// The spawn file repeats the header fields with a 1×1 grid and no tile image name.
			d.writeByte(1);
			d.writeByte(0);
			d.writeShort(16);
			d.writeShort(16);
			d.writeShort(1);
			d.writeShort(1);
			d.writeInt(0);
			d.writeByte(0);
			d.writeByte(spawns[stage].length);
			for (int[] s : spawns[stage]) {
				d.writeByte(s[0]);
				d.writeShort(s[1]);
				d.writeShort(s[2]);
			}
			d.writeByte(0);
			d.writeByte(0);
			write("map/unit" + stage + ".m", b.toByteArray());
		}
	}

	// ---- sounds: a looping MIDI tune and a short WAV hit ----

	static void sounds() throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		int[] notes = { 60, 64, 67, 72, 67, 64 };
		for (int n : notes) {
			// Note on with velocity 80, then a variable-length delta 0x83 0x60 = 3 * 128 + 96 =
			// 480 ticks (one beat) before note off.
			track.write(new byte[] { 0, (byte) 0x90, (byte) n, 80 });
			track.write(new byte[] { (byte) 0x83, 0x60, (byte) 0x80, (byte) n, 0 });
		}
		// The end-of-track meta event.
		track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		ByteArrayOutputStream mid = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(mid);
		d.writeBytes("MThd");
		d.writeInt(6);
		// Format 0, one track, 480 ticks per beat.
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(480);
		d.writeBytes("MTrk");
		d.writeInt(track.size());
		d.write(track.toByteArray());
		write("sound/bgm.mid", mid.toByteArray());

		int samples = 1600;
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		d = new DataOutputStream(wav);
		d.writeBytes("RIFF");
		// WAV fields are little-endian and DataOutputStream writes big-endian, hence reverseBytes;
		// the RIFF size is the 36 header bytes after it plus the data.
		d.writeInt(Integer.reverseBytes(36 + samples));
		d.writeBytes("WAVEfmt ");
		d.writeInt(Integer.reverseBytes(16));
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeShort(Short.reverseBytes((short) 1));
		// 8000 Hz mono 8-bit, so the byte rate is also 8000 and each block 1 byte.
		d.writeInt(Integer.reverseBytes(8000));
		d.writeInt(Integer.reverseBytes(8000));
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeShort(Short.reverseBytes((short) 8));
		d.writeBytes("data");
		d.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++)
			d.writeByte(128 + ((i / 10) % 2 == 0 ? 40 : -40) * (samples - i) / samples);
		write("sound/hit.wav", wav.toByteArray());
	}
}
