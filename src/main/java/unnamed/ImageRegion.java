/*
 * A plain rectangle: left and top corner, width and height, as public ints.
 */
package unnamed;

public final class ImageRegion {
	public int x, y, width, height;
}
