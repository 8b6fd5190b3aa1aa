/*
 * Focusable widget that wraps a target widget (a text label, an icon, or an icon beside a label in
 * a SplitLayout) and passes sizing and painting on to it. Input becomes Panel.listener.onAction
 * calls: 0 on press, 1 on release inside the bounds or on game action 8, and 2 on a long press.
 */
package unnamed;

import com.lorvitor.GameCanvas2;
import com.lorvitor.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Button extends Widget {
    private Widget target;

    public static Button create(String label, String text) {
        String p = text;
        Button b = new Button(label);
        // The label colour is 0xffe8ce9f normally and white when selected.
        b.target = new LabelWidget(p, 0xffe8ce9f, 0);
        ((LabelWidget) b.target).selectedColor=0xffffffff;
        return b;
    }

    /**
     * setHeight(l) runs after setWidth, so its value replaces the one setWidth passed on, and the
     * target goes back to 0,0.
     */
    public static Button create(String text, Image image, int i, int j, int k, int l) {
        Button b = new Button(text);
        b.target = new IconWidget(image, i, j, k, l);
        b.setWidth(k);
        b.setHeight(l);
        return b;
    }

    public static Button create(String text, Image image, int i, int j, String p) {
        Button b = new Button(text);
        // The icon is a gridHeight square, and the int array gives SplitLayout its column sizes
        // for the icon and the label.
        IconWidget icon = new IconWidget(image, i, j, GameCanvas2.gridHeight, GameCanvas2.gridHeight);
        LabelWidget labelWidget = new LabelWidget(p, 0xffe8ce9f, 0);
        labelWidget.selectedColor=0xffffffff;
        b.target = new SplitLayout(new Widget[]{icon, labelWidget},
                new int[]{GameCanvas2.gridHeight, -100});
        return b;
    }

    public Button(String label) {
        this.label = label;
    }

    public Button(String text, Widget target) {
        this.label = text;
        this.target = target;
    }

    /**
     * The target is moved down by gridHeight/8, and the button is made gridHeight/4 taller than
     * the target, which leaves equal margins; for example, gridHeight 32 and a 20-pixel target
     * give an offset of 4 and a height of 28.
     */
    public final void setWidth(int i) {
        super.setWidth(i);
        target.setWidth(i);
        target.setPosition(0, GameCanvas2.gridHeight / 8);
        super.setHeight(target.getHeight() + GameCanvas2.gridHeight / 4);
    }

    /**
     * This overrides the margin layout from setWidth, so the target sits at 0,0 and fills the
     * button's height.
     */
    public final void setHeight(int i) {
        super.setHeight(i);
        target.setHeight(i);
        target.setPosition(0, 0);
    }

    public final int findPrevIndex() {
        return 5;
    }

    public final boolean isFocusable() {
        return true;
    }

    public final void onKeyReleased(int i) {
        i = Main.game.getGameAction(i);
        if (i == 8) {
            // Acts as a release at 0,0, which is inside the bounds whenever the button has a
            // positive size, so it reports action 1.
            onPointerReleased(0, 0);
            return;
        }
    }

    public final void onLongPress() {
        if (Panel.listener != null) {
            Panel.listener.onAction(this, 2);
        }
    }

    public final void onPointerPressed(int i, int j) {
        if (Panel.listener != null) {
            Panel.listener.onAction(this, 0);
        }
    }

    public final void onPointerReleased(int i, int j) {
        // Coordinates are relative to the button, so a release dragged outside it reports nothing.
        if (Panel.listener != null && i >= 0 && j >= 0 && i < width2 && j < height2) {
            Panel.listener.onAction(this, 1);
        }
    }

    public final void paint2(Graphics g, int px, int py, boolean focus) {
        super.paint2(g, px, py, focus);
        px += x;
        py += y;

        // The target is painted relative to the button's own origin, after the base widget has
        // painted.
        target.paint2(g, px, py, focus);
    }
}
