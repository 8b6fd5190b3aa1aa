/*
 * Focusable list widget that keeps one selected index in a one-element array, so a caller can
 * share that array (ItemList accepts one). Game actions 2 and 5 move the index down and up within
 * getCount, a pointer press picks an item by position, and each change reports -2 to
 * Panel.listener. A release reports 1 and a long press 2.
 */
package unnamed;

import com.lorvitor.Main;

public class ChoiceList extends Widget {
    public int[] selected = new int[1];
    public String[] choices;
    int itemHeight;

    public final int findPrevIndex() {
        return 3;
    }

    public final boolean isFocusable() {
        return true;
    }

    public String getValue() {
        return this.choices[this.selected[0]];
    }

    public void onKeyPressed(int i) {
        i = Main.game.getGameAction(i);
        if (i == 2) {
            // Stops at both ends without wrapping and reports only when the index changed.
            if (selected[0] > 0) {
                selected[0]--;
                Panel.listener.onAction(this, -2);
            }
            return;
        }
        if (i == 5 && selected[0] < getCount() - 1) {
            selected[0]++;
            Panel.listener.onAction(this, -2);
            return;
        }
    }

    public void onKeyReleased(int i) {
        i = Main.game.getGameAction(i);
        if (i == 8 && Panel.listener != null) {
            Panel.listener.onAction(this, 1);
            return;
        }
    }

    public void onPointerPressed(int i, int j) {
        // The x offset divided by the cell size picks the item; for example, a cell of 40 and x 95
        // give index 2, capped at the last item.
        selected[0] = Math.min(i / itemHeight, getCount() - 1);
        Panel.listener.onAction(this, -2);
    }

    public final void onLongPress() {
        if (Panel.listener != null) {
            Panel.listener.onAction(this, 2);
        }
    }


    public void onPointerReleased(int i, int j) {
        if (Panel.listener != null) {
            Panel.listener.onAction(this, 1);
        }
    }

    /**
     * Pulls the index back into range when the count has shrunk, but only while focused.
     */
    public final void clampSelection(boolean focused) {
        if (focused && selected[0] > getCount() - 1) {
            selected[0] = getCount() - 1;
        }
    }

    protected int getCount() {
        return choices.length;
    }

}
