/*
 * Static helpers for the game: tick counters, clipped image and tile drawing, text wrapping and
 * splitting, outlined text, rectangle tests, random numbers and image loading from resources. The
 * drawing helpers set the clip or colour on the given Graphics and leave it set, so later draws
 * inherit it. Both loaders rebuild a full image byte array by placing a stored body between the
 * fixed header and trailer tables, and return null instead of throwing when anything fails.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil
{

    /**
     * Every draw here places the image or text by its top-left corner.
     */
    private static int anchor = Graphics.TOP | Graphics.LEFT;
    /**
     * Copied to the front of each buffer the loaders rebuild; the trailer below goes at its end.
     */
    private static byte pngHeader[] = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
        0, 13, 73, 72, 68, 82
    };
    private static byte pngTrailer[] = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
        96, -126
    };
    /**
     * Counts tick() calls; Npc.paint uses it as the clock for effect poses.
     */
    public static int tickCount = 0;
    public static int frameCount = 0;
    private static int lastFrameCount = 0;
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Call once per game step. From zero, ticks 1 to 4 leave frameCount at 0, 1, 1, 2, so
     * frameChanged is true only right after even ticks.
     */
    public static void tick()
    {
        tickCount++;
        lastFrameCount = frameCount;
        if(tickCount % 2 == 0)
            frameCount++;
    }

    /**
     * Swaps 0 with 2 and 1 with 3; any other value yields 0.
     */
    public static int mapTransform(int i)
    {
        int j = 0;
        switch(i)
        {
        case 0:
            j = 2;
            break;

        case 1:
            j = 3;
            break;

        case 2:
            j = 0;
            break;

        case 3:
            j = 1;
            break;
        }
        return j;
    }

    public static boolean frameChanged()
    {
        if(lastFrameCount != frameCount)
            return true;
        else
            return false;
    }

    /**
     * MIDP transforms 4 to 7 turn the region by 90 or 270 degrees, so the drawn area is h wide and
     * w tall and the clip swaps them. The clip replaces any earlier one and stays on g.
     */
    public static void drawRegionClipped(Graphics g, Image img, int x, int y, int w, int h, int transform, int dx, int dy)
    {
        if(transform < 4)
            g.setClip(dx, dy, w, h);
        else
            g.setClip(dx, dy, h, w);
        g.drawRegion(img, x, y, w, h, transform, dx, dy, anchor);
    }

    /**
     * The source is drawn at 0,0 of a new w by h image, so the copy always starts at the source's
     * top-left corner; the result holds w*h pixels row by row.
     */
    public static int[] getPixels(Image image, int x, int y, int w, int h)
    {
        int ai[] = new int[w * h];
        Image image2 = Image.createImage(w, h);
        Graphics graphics = image2.getGraphics();
        graphics.drawImage(image, 0, 0, anchor);
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.getPixels(ai, 0, w, 0, 0, w, h, 8888);
        return ai;
    }

    /**
     * pixels must hold at least w*h values, read as rows of w; they are drawn untransformed with
     * alpha processing on.
     */
    public static void drawRgbClipped(Graphics g, int pixels[], int x, int y, int w, int h, int transform, boolean hasAlpha)
    {
        g.setClip(x, y, w, h);
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    /**
     * Tiles are numbered row by row, image width / tw per row. Example: a 64-pixel-wide sheet with
     * tw 16 has 4 per row, so idx 6 comes from x 32, y th.
     */
    public static void drawTile(Graphics g, Image I, int idx, int tw, int th, int trans, int x, int y)
    {
        int C = I.getWidth() / tw;
        drawRegionClipped(g, I, (idx % C) * tw, (idx / C) * th, tw, th, trans, x, y);
    }

    public static void drawImageAt(Graphics g, Image I, int x, int y, int trans)
    {
        if(trans == 0)
        {
            g.setClip(x, y, I.getWidth(), I.getHeight());
            g.drawImage(I, x, y, anchor);
        } else
        {
            drawRegionClipped(g, I, 0, 0, I.getWidth(), I.getHeight(), trans, x, y);
        }
    }

    /**
     * The result lies in a to b-1, or is -1 when b <= a. Example: a -3, b 3 gives -3 plus 0 to 5,
     * so -3 to 2.
     */
    public static int randomInt(int a, int b)
    {
        if(b <= a)
        {
            return -1;
        } else
        {
            int i = random.nextInt();
            return a + Math.abs(i) % (b - a);
        }
    }

    /**
     * The appended newline makes the loop flush the last line. A line ends at a newline, which is
     * dropped, or when the text from the line start through the current character measures 220
     * pixels or more; that character then starts the next line, so words may be cut. An empty s
     * gives one empty line.
     */
    public static String[] wrapText(String s, int w, Font font)
    {
        int i = 0;
        Vector vector = new Vector();
        String s1 = (new StringBuffer()).append(s).append('\n').toString();
        for(int j = 0; j < s1.length(); j++)
        {
            boolean flag = false;
            if(s1.charAt(j) == '\n')
            {
                flag = true;
            } else
            {
                int k = font.substringWidth(s1, i, j - i + 1);
                if(k >= 220)
                    flag = true;
            }
            if(flag)
            {
                vector.addElement(s1.substring(i, j));
                i = j;
                if(s1.charAt(j) == '\n')
                    i++;
            }
        }

        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    /**
     * Empty fields are kept: "a,,b" on ',' gives a, an empty string and b, and an empty s gives
     * one empty string.
     */
    public static String[] split(String s, char c)
    {
        int i = 0;
        Vector vector = new Vector();
        int k;
        while(true) 
        {
            k = s.indexOf(c, i);
            if(k == -1)
                break;
            String s1 = s.substring(i, k);
            vector.addElement(s1);
            i = k + 1;
        }
        String s2 = s.substring(i);
        vector.addElement(s2);
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    /**
     * Type 1 outlines with four one-pixel offset copies, type 2 adds one up-left copy as a shadow,
     * and any other type draws plain text; the text colour stays set on g.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int cText, int cOutline, byte type)
    {
        g.setColor(cOutline);
        switch(type)
        {
        case 1:
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            break;

        case 2:
            g.drawString(s, x - 1, y - 1, anchor);
            break;
        }
        g.setColor(cText);
        g.drawString(s, x, y, anchor);
    }

    public static void drawShadowedString(Graphics gx, String s, int x, int y, int cText, int cShadow)
    {
        drawOutlinedString(gx, s, x, y, cText, cShadow, (byte)2);
    }

    /**
     * Edges are inclusive, so touching rectangles overlap: x1 0, w1 10 and x2 10 give true, since
     * 10 is not greater than 0 + 10.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        if(y2 + h2 < y1 || y2 > y1 + h1 || x2 + w2 < x1 || x2 > x1 + w1)
            return false;
        else
            return true;
    }

    /**
     * Box coordinates are relative to their owner and are shifted by each owner's position first.
     */
    public static boolean boxesOverlap(int srcX, int srcY, ImageRegion srcBox, int targetX, int targetY, ImageRegion targetBox)
    {
        return rectsOverlap(srcX + srcBox.x, srcY + srcBox.y, srcBox.width, srcBox.height, targetX + targetBox.x, targetY + targetBox.y, targetBox.width, targetBox.height);
    }

    /**
     * Both edges are inclusive, so px equal to rx + rw is inside.
     */
    public static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh)
    {
        if(px < rx || px > rx + rw || py < ry || py > ry + rh)
            return false;
        else
            return true;
    }

    /**
     * Reads 64 bytes at a time until end of stream, then closes the stream it was given.
     */
    public static byte[] readAll(InputStream stream)
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        byte abyte1[] = new byte[64];
        int i;
        while((i = stream.read(abyte1)) != -1) 
            bytearrayoutputstream.write(abyte1, 0, i);
        byte abyte0[] = bytearrayoutputstream.toByteArray();
        bytearrayoutputstream.close();
        stream.close();
        return abyte0;
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color, int cDepth, boolean doDraw)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void printError(Exception e)
    {
        e.printStackTrace();
    }

    // The resource holds a 4-byte body length, then the PNG body in 100-byte blocks stored from the end backwards.
    public static Image loadCompressedImage(String s)
    {
        Image image = null;
        try
        {
            // The path is resolved through String's class, so a path without a leading slash is
            // taken relative to String's package.
            DataInputStream inputstream = new DataInputStream("".getClass().getResourceAsStream(s));
            byte abyte0[] = new byte[4];
            // The length is big-endian.
            inputstream.readFully(abyte0);
            int i = ((abyte0[0] & 0xff) << 24) + ((abyte0[1] & 0xff) << 16) + ((abyte0[2] & 0xff) << 8) + (abyte0[3] & 0xff);
            // Header and trailer fill both ends first; the body is then read into the middle.
            byte abyte1[] = new byte[pngHeader.length + i + pngTrailer.length];
            System.arraycopy(pngHeader, 0, abyte1, 0, pngHeader.length);
            System.arraycopy(pngTrailer, 0, abyte1, abyte1.length - pngTrailer.length, pngTrailer.length);
            // The stream's first block is the short remainder and lands at the end of the body;
            // full blocks then fill backwards. Example: body 250 gives j 2 and k 50, so the reads
            // fill body bytes 200-249, then 100-199, then 0-99.
            int j = i / 100;
            int k = i % 100;
            int l = pngHeader.length + i;
            if(k != 0)
            {
                l -= k;
                inputstream.readFully(abyte1, l, k);
            }
            for(int i1 = j - 1; i1 >= 0; i1--)
            {
                l -= 100;
                inputstream.readFully(abyte1, l, 100);
            }

            inputstream.close();
            image = Image.createImage(abyte1, 0, abyte1.length);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("loadPImage Error :").append(s).toString());
            exception.printStackTrace();
        }
        return image;
    }

    public static Image loadCompressedImageWithPalette(String pngPath, String palPath)
    {
        Image image = null;
        try
        {
            DataInputStream inputstream = new DataInputStream("".getClass().getResourceAsStream(pngPath));
            byte abyte0[] = new byte[4];
            inputstream.readFully(abyte0);
            int i = ((abyte0[0] & 0xff) << 24) + ((abyte0[1] & 0xff) << 16) + ((abyte0[2] & 0xff) << 8) + (abyte0[3] & 0xff);
            byte abyte1[] = new byte[pngHeader.length + i + pngTrailer.length];
            System.arraycopy(pngHeader, 0, abyte1, 0, pngHeader.length);
            System.arraycopy(pngTrailer, 0, abyte1, abyte1.length - pngTrailer.length, pngTrailer.length);
            int j = i / 100;
            int k = i % 100;
            int l = pngHeader.length + i;
            if(k != 0)
            {
                l -= k;
                inputstream.readFully(abyte1, l, k);
            }
            for(int i1 = j - 1; i1 >= 0; i1--)
            {
                l -= 100;
                inputstream.readFully(abyte1, l, 100);
            }

            inputstream.close();
            // Overwrites the bytes from offset 41 on with the second resource, skipping its first 4 bytes.
            byte abyte3[] = readAll("".getClass().getResourceAsStream(palPath));
            // This fits only if the palette length minus 4 is at most the buffer length minus 41;
            // otherwise arraycopy throws and null is returned.
            System.arraycopy(abyte3, 4, abyte1, 41, abyte3.length - 4);
            image = Image.createImage(abyte1, 0, abyte1.length);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("loadPtImage Error :").append(pngPath).toString());
            exception.printStackTrace();
        }
        return image;
    }

    static 
    {
        // Unused tables: tangent and sine of 0..89 degrees, scaled by 10000.
        int ai[] = {
            0, 174, 349, 524, 699, 874, 1051, 1227, 1405, 1583, 
            1763, 1943, 2125, 2308, 2493, 2679, 2867, 3057, 3249, 3443, 
            3639, 3838, 4040, 4244, 4452, 4663, 4877, 5095, 5317, 5543, 
            5773, 6008, 6248, 6494, 6745, 7002, 7265, 7535, 7812, 8097, 
            8390, 8692, 9004, 9325, 9656, 10000, 10355, 10723, 11106, 11503, 
            11917, 12348, 12799, 13270, 13763, 14281, 14825, 15398, 16003, 16642, 
            17320, 18040, 18807, 19626, 20503, 21445, 22460, 23558, 24750, 26050, 
            27474, 29042, 30776, 32708, 34874, 37320, 40107, 43314, 47046, 51445, 
            56712, 63137, 71153, 81443, 95143, 114300, 143006, 190811, 286362, 572899
        };
        short aword0[] = {
            0, 174, 349, 524, 698, 872, 1045, 1219, 1392, 1564, 
            1736, 1908, 2079, 2249, 2419, 2588, 2756, 2924, 3090, 3255, 
            3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 
            5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6156, 6293, 
            6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 
            7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 
            8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 
            9397, 9455, 9511, 9563, 9612, 9659, 9703, 9744, 9781, 9816, 
            9848, 9877, 9902, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 
            10000
        };
        // Reads the pixels of a 1x1 image once at class load.
        Image temp;
        getPixels(temp = Image.createImage(1, 1), 0, 0, 1, 1);
    }
}
