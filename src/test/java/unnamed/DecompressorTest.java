/*
 * Checks the game's Decompressor against zlib streams made by java.util.zip.Deflater, and checks
 * that ActionFile reads packed action files through it. Level 0 yields stored blocks for the
 * random noise, while the short word and the long repetitive text are compressed at level 9.
 * Damaged input is expected to throw, not to return data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.MidletRunner;

@RunWith(MidletRunner.class)
public class DecompressorTest {
	private static byte[] deflate(byte[] data, int level) {
		Deflater deflater = new Deflater(level);
		deflater.setInput(data);
		deflater.finish();
		// The 64 extra bytes cover the zlib header, the checksum and the growth of incompressible
		// input such as the stored noise; one deflate call suffices only because of that room.
		byte[] out = new byte[data.length + 64];
		int n = deflater.deflate(out);
		return Arrays.copyOf(out, n);
	}

	@Test
	public void actionFileIsReadThroughTheDecompressor() {
		Image image = Image.createImage(1, 1);
		// The hero file takes three images; checking the pose count and a hit box shows the
		// inflated bytes were parsed, not just read.
		ActionFile hero = ActionFile.load("/action/hero.n", new Image[] { image, image, image });
		assertEquals(36, hero.poses.length);
		FrameTable strike = hero.poses[11];
		assertTrue(strike.active[1]);
		assertTrue(hero.actions[strike.frameIds[1]].hitBoxes[0].width > 0);
		// Both of these loads are expected to fail by answering null rather than by throwing.
		assertNull(ActionFile.load("/action/broken.n", new Image[] { image }));
		assertNull(ActionFile.load("/action/m1.n", new Image[] { image, image }));
	}

	@Test
	public void inflatesStoredFixedAndDynamicBlocks() throws Exception {
		byte[] noise = new byte[3000];
		new Random(7).nextBytes(noise);
		byte[] text = new byte[5000];
		for (int i = 0; i < text.length; i++) {
			text[i] = (byte) "abcd".charAt(i * i % 4);
		}
		byte[] word = "hello hello".getBytes();
		assertTrue(Arrays.equals(noise, Decompressor.decompress(deflate(noise, 0))));
		assertTrue(Arrays.equals(text, Decompressor.decompress(deflate(text, 9))));
		assertTrue(Arrays.equals(word, Decompressor.decompress(deflate(word, 9))));
		assertTrue(Arrays.equals(new byte[0], Decompressor.decompress(deflate(new byte[0], 1))));
	}

	@Test
	public void truncatedOrCorruptPayloadThrows() {
		byte[] data = new byte[2000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31 % 251);
		}
		byte[] packed = deflate(data, 9);
		byte[] badSum = packed.clone();
		// Flipping the last bit breaks the trailing Adler-32 checksum, and flipping a bit of byte
		// 1 breaks the zlib header check, which needs the first two bytes, read as a 16-bit
		// number, to be a multiple of 31.
		badSum[badSum.length - 1] ^= 1;
		byte[] badHeader = packed.clone();
		badHeader[1] ^= 1;
		// Cutting the stream in half ends it in the middle of the data.
		for (byte[] bad : new byte[][] { Arrays.copyOf(packed, packed.length / 2), badSum, badHeader }) {
			try {
				Decompressor.decompress(bad);
				fail();
			} catch (Exception expected) {
			}
		}
	}
}
