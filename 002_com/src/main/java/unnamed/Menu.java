/*
 * Holds a scrollable list of items inside a window at left, top of size width by height. Each
 * item's y is its offset in the list, and scrollY is how far the list is moved up. press turns a
 * touch into a selection, paint draws the items in view, and scroll keeps the view within the
 * list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Menu
{
	public int left;
	public int top;
	public int width;
	public int height;
	public Item[] items = null;
	public int selectedIndex;
	public int scrollY;
	
	public final boolean press(int x, int y)
	{
		if (x >= left && y >= top) {
			x -= left; y -= top;
			if (x < width && y < height) {
				y -= -scrollY;
				int i = -1;
				// Items are searched from last to first, so the later one wins where two overlap;
				// a hit on a non-selectable item keeps the selection and returns false.
				for (int j = items.length - 1; j >= 0; --j) {
					if (x >= 0 && y >= items[j].y && x < 0 + items[j].width && y < items[j].y + items[j].getHeight()) {
						i = j;
						break;
					}
				}
				if (i != -1) {
					Item item;
					if (!(item = items[i]).isSelectable()) {
						return false;
					}
					selectedIndex = i;
					item.onPress(x);
					return true;
				}
			}
		}
		return false;
	}
	
	public final void paint(Graphics graphics)
	{
		int y = top - scrollY;
		for (int i = 0; i < items.length; ++i) {
			Item item;
			if (!((item = items[i]).y + item.getHeight() < -scrollY || item.y - scrollY >= height)) {
				// The clip is reset before each item because item paint methods change it.
				graphics.setClip(left, top, width, height);
				item.paint(graphics, left, y, selectedIndex == i);
			}
		}
	}
	
	public final int findPrevSelectable()
	{
		for (int i = selectedIndex - 1; i >= 0; --i) {
			if (items[i].isSelectable()) {
				return i;
			}
		}
		return -1;
	}
	
	public final int findNextSelectable()
	{
		for (int i = selectedIndex + 1; i < items.length; ++i) {
			if (items[i].isSelectable()) {
				return i;
			}
		}
		return -1;
	}
	
	public final void scroll(int scrollDelta)
	{
		if ((scrollY = scrollDelta + scrollY) < 0) {
			scrollY = 0;
		}
		Item scrollItem;
		// Example: last item at y 180, 40 tall, window height 100 gives a limit of 120.
		if (scrollY > (scrollItem = items[items.length - 1]).y + scrollItem.getHeight() - height) {
			scrollY = scrollItem.y + scrollItem.getHeight() - height;
		}
		// Content shorter than the window stays at the top.
		if (scrollY < 0) {
			scrollY = 0;
		}
	}
}
