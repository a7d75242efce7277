/*
 * Holds a list of points as x and y coordinates, with a label and a closed flag.
 */
package unnamed;

public final class Outline {
    public int[] xs, ys;
    String label;
    boolean closed;

    public Outline(int[] xs, int[] ys, String label, boolean closed) {
        this.xs = xs;
        this.ys = ys;
        this.label = label;
        this.closed = closed;
    }
}
