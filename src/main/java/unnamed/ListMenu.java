/*
 * Turns an object array into MenuItem labels and tracks a selected index plus the first visible
 * row. moveSelection reads KeyState, moves the selection by one, clamps it to the list, and slides
 * the visible window to keep it on screen. Only the selected entry has scrolling set.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class ListMenu {

    /**
     * Null items get the label "Null". Each label is built with itemWidth and 2.
     */
    private ListMenu(Object t[], int localItemWidth, int localColumns, int localVisibleRows, Font f) {
        items = t;
        itemWidth = localItemWidth;
        columns = localColumns;
        visibleRows = localVisibleRows;
        font = f;
        topIndex = 0;
        selectedIndex = 0;
        entries = new MenuItem[items.length];
        for (int i = 0; i < entries.length; i++)
            if (items[i] != null)
                entries[i] = new MenuItem(items[i].toString(), itemWidth, 2);
            else
                entries[i] = new MenuItem("Null", itemWidth, 2);

        // An empty array has no entry to highlight.
        if (entries.length == 0)
            return;
        MenuItem i = entries[selectedIndex];
        i.scrolling = true;
    }

    /**
     * The width and rows arguments and the flag are not used; width is always 120 and rows always
     * 3. Rows are then capped at the item count, so a two-item array shows 2 rows.
     */
    public ListMenu(Object t[], int width, int localColumns, int rows, Font f, boolean flag) {
        this(t, 120, localColumns, 3, f);
        if (visibleRows > t.length)
            visibleRows = t.length;
    }

    public final int getPagesize() {
        return columns * visibleRows;
    }

    public final void moveSelection() {
        if (KeyState.hasPressedKey()) {
            int t = selectedIndex;
            if (KeyState.isUp()) {
                selectedIndex--;
                if (selectedIndex < 0)
                    selectedIndex = 0;
                // Up: the window's top follows the selection when it moves above the first visible
                // row.
                if (topIndex > selectedIndex)
                    topIndex = selectedIndex;
            } else
                if (KeyState.isDown()) {
                    selectedIndex++;
                    if (selectedIndex >= items.length)
                        selectedIndex = items.length - 1;
                    // Down: with 3 visible rows and selection 5, top becomes at least 3, so rows 3
                    // to 5 show.
                    if (topIndex < (selectedIndex - visibleRows) + 1)
                        topIndex = (selectedIndex - visibleRows) + 1;
                }
            // The old entry's offset is reset so its text starts from the beginning when it is
            // selected again.
            if (t != selectedIndex) {
                MenuItem i = entries[t];
                i.scrollOffset = 0;
                i.scrolling = false;
                i = entries[selectedIndex];
                i.scrolling = true;
            }
        }
    }

    public Object items[];
    public MenuItem entries[];
    public int itemWidth;
    public int columns;
    public int visibleRows;
    public int topIndex;
    public int selectedIndex;
    public Font font;
}
