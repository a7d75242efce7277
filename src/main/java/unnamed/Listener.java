/*
 * A callback with one method for going back to the menu, given a hideLoading flag.
 */
package unnamed;

public interface Listener {
	void returnToMenu(boolean hideLoading);
}
