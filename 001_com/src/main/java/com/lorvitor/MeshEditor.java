/*
 * Lets the user build a model from unit cubes, view it in a rotatable, tiltable, zoomable
 * projection, deform it by nudging single corner points, save it to record storage and send it
 * over the connection. Points and cubes are plain int arrays held in two Vectors. Each cube refers
 * to its eight shared corner points and holds one face array, so moving one point reshapes every
 * cube that touches it. Key, drag, click and menu callbacks lead to addCube, removeCube or the
 * point-moving path in editAt, and each of these updates face visibility, shading, projection and
 * depth order. paint draws cubes in the Vector's sorted order and, within each cube, faces in
 * faceOrder, so rotateView must resort both whenever rotation or tilt changes. writePoints and
 * readPoints share one byte format for saving and loading.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import porting.Model;
import unnamed.ActionListener;
import unnamed.Button;
import unnamed.ColorSelector;
import unnamed.LabelWidget;
import unnamed.Panel;
import unnamed.TextField;
import unnamed.Widget;

/**
 * Block-building mesh editor with face shading, block painting and point editing
 */

public final class MeshEditor implements Listener, ActionListener {
    // Corner point indices of each cube face
    private static int[][] faceIndices = {
            {2, 0, 4, 6}, {1, 3, 7, 5}, {0, 1, 5, 4},
            {3, 2, 6, 7}, {0, 2, 3, 1}, {4, 5, 7, 6}
    };
    /**
     * Used only when the normal-based shade in computeFaceShade throws; indexed by face number
     * like faceIndices.
     */
    private static final int[] faceShade = {96, 224, 128, 192, 160, 255};  // Fallback shade for each face

    /**
     * Indexed by the absolute tilt. At tilt 0 both this entry and the ground factor are 0, so
     * projectPoint puts every point at screen y 0. Larger tilts give a taller height scale, and
     * the negative sign makes higher z move up the screen.
     */
    private static final int[] tiltScale = {-5, -4, -2, 0};                   // Vertical tilt steps for isometric view
    private static final int[] faceDx = {-1, 1, 0, 0, 0, 0};   // Face neighbor X direction offsets
    private static final int[] faceDy = {0, 0, -1, 1, 0, 0};   // Face neighbor Y direction offsets
    private static final int[] faceDz = {0, 0, 0, 0, -1, 1};   // Face neighbor Z direction offsets
    /**
     * Pairs faces 0/1, 2/3 and 4/5, which share a neighbor axis with the opposite sign.
     */
    private static final int[] oppositeFace = {1, 0, 3, 2, 5, 4};      // Opposite face index for each face
    private static final int[] faceColor = {1090453504, 1090518784, 1073807104,
            1073807359, 1073742079, 1090453759};                // ARGB marker color for each face in the grid overlay
    /**
     * A face word keeps an index into this table in its low 24 bits. paint reads only the red,
     * green and blue bytes of the chosen entry, so an entry's own alpha byte has no effect.
     */
    private static final int[] palette = {-16469262, -12664334, -8793614, -8405972, -6955725,
            -5186253, -14673129, -2905225, -3092272,
            -2405080, -5156738, -14673129, -11587818,
            -10209514, -8355712, -8620434, -8819620,
            -5810346, -2144170580, -13464148, -8827347,
            -5936579, -2913495, -931706, -7447756, -470433,
            -468848, -999320, -10729950, -7042695, -32640,
            -6248409, -16776961, -16744193, -16711936,
            -13882252, -12566464, -11768039, -9790685,
            -9027818, -11522956, -6250336, -4554668, -4144960,
            -986896, -147312, -65536, -65281, -32768, -256}; // Block color palette
    /**
     * Read together with rotSin and indexed by rotation. The values run through a full turn in 16
     * steps at a scale of about 5 and are used by projectPoint, depth and the sideways push moves.
     */
    private static final int[] rotCos = {5, 4, 3, 2, 0, -2, -3, -4, -5, -4, -3, -2, 0, 2, 3, 4};  // Scaled cosine for each rotation step
    private static final int[] rotSin = {0, 2, 3, 4, 5, 4, 3, 2, 0, -2, -3, -4, -5, -4, -3, -2};  // Scaled sine for each rotation step
    /**
     * Static and reordered in place by rotateView, so each sort starts from the previous order and
     * every editor instance shares the result. paint and editAt both walk faces in this order.
     */
    private static final int[] faceOrder = {0, 1, 2, 3, 4, 5};               // Face draw order for z-sort

    private Image iconImage;  // Loaded icon image for menu button drawing
    private boolean panUp, panDown, panLeft, panRight;  // Held direction keys for panning
    /**
     * Each point is int[8]: [0..2] is the integer grid corner, [3..5] the fine position in quarter
     * cells (grid times 4 plus an offset), and [6..7] the projected screen position relative to
     * offsetX/offsetY. writePoints and removeCube also add a temporary mark of 0x0c000000 to [7].
     */
    private Vector points = new Vector();  // All mesh vertex points shared across cubes
    /**
     * Each cube is int[9][]. Entries 0..7 are the corner point arrays themselves, shared with
     * points and with neighbor cubes; corner i+2j+4k sits at origin plus (i,j,k). Entry 8 holds
     * six face words: palette index in the low 24 bits, shade in the top 8 bits, and shade 0 means
     * hidden. The Vector is kept sorted by the depth of each cube's origin corner.
     */
    private Vector cubes = new Vector();   // All cube blocks in the mesh
    private int offsetX = GameCanvas2.width / 2;  // Horizontal screen X coordinate of the view origin (centered by default)
    private int offsetY = GameCanvas2.height / 2;  // Vertical screen Y coordinate of the view origin (centered by default)
    /**
     * Kept in 1..32 by zoomBy; multiplies every projected coordinate.
     */
    private int zoom = 2;      // Current zoom multiplier (each step = power of 2)
    private int rotation;      // Horizontal view rotation index (0..15, 16 total steps)
    private int tilt;          // Vertical camera tilt index (-3..3, 7 total steps)
    /**
     * editAt acts on the label of the focused menu button, which showMenu focuses from this value.
     */
    private String mode = "add";  // Current active editing mode ("add", "paint", "pull", "push", "remove", "rpush", "dpush", "lpush", "upush")
    private String title;      // Currently loaded mesh title/name
    private int paletteIndex = 7;  // Currently selected color palette index (default 7)
    private boolean showGrid;  // Whether face grid/rect fill overlay is visible

    /**
     * Creates the mesh editor and shows the slot menu
     */
    public MeshEditor() {
        // Sets rotation 2 and tilt 1 and builds the face order before any data exists. The editor
        // menu it shows is then replaced by the slot menu from loadSlots.
        rotateView(2, 1);
        // The result arrives through onLoaded, where an Image becomes the button icon sheet.
        Loader.load(24, 11, 11, this);
        loadSlots();
    }

    public final void modelReset() {
        Loader.loadDefault(24, 11, this);
    }

    /**
     * Applies panning while direction keys are held
     */
    public final void tick() {
        // While any menu content is shown, held keys are dropped, so panning stops and does not
        // resume when the menu closes.
        if (GameCanvas2.menu.hasContent()) {
            panUp = panDown = panLeft = panRight = false;
        }
        // Up moves the model down on screen. Each tick shifts the origin by an eighth of a grid
        // cell, for example 4 pixels when gridHeight is 32.
        if (panUp) {
            offsetY += GameCanvas2.gridHeight / 8;
        } else if (panDown) {
            offsetY -= GameCanvas2.gridHeight / 8;
        }
        if (panLeft) {
            offsetX += GameCanvas2.gridHeight / 8;
        } else if (panRight) {
            offsetX -= GameCanvas2.gridHeight / 8;
        }
    }

    /**
     * Starts panning on direction keys; number keys 2/4/6/8 are ignored here
     */
    public final synchronized void keyPressed(int keyCode) {
        int actionKey = Main.game.getGameAction(keyCode);
        // Key codes 50, 52, 54 and 56 are the characters '2', '4', '6' and '8'. They may also map
        // to game actions, but they are left for keyReleased to rotate and tilt the view instead
        // of panning.
        if (keyCode == 50 || keyCode == 52 || keyCode == 54 || keyCode == 56) {
            return;
        }
        // Game action codes follow MIDP Canvas: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT. FIRE (8) is handled
        // on release.
        if (actionKey == 1) {
            panUp = true;
            return;
        }
        if (actionKey == 6) {
            panDown = true;
            return;
        }
        if (actionKey == 2) {
            panLeft = true;
            return;
        }
        if (actionKey == 5) {
            panRight = true;
        }
    }

    /**
     * Handles hotkeys: {@code 2/8} tilt, {@code 4/6} rotate, {@code 7} grid,
     * {@code *}/{@code #} zoom, {@code 0} palette color, fire edits at the screen center
     */
    public final synchronized void keyReleased(int keyCode) {
        int actionKey = Main.game.getGameAction(keyCode);
        // The left soft key opens the save dialog. The right soft key cycles the mode through add,
        // paint, push, pull, remove, rpush, dpush, lpush, upush and back to add; any unknown mode
        // also falls back to add.
        if (keyCode == GameCanvas2.softKeyLeft) {
            showSaveMenu();
            return;
        } else if (keyCode == GameCanvas2.softKeyRight) {
            if (mode.equals("add")) {
                mode = "paint";
            } else if (mode.equals("paint")) {
                mode = "push";
            } else if (mode.equals("push")) {
                mode = "pull";
            } else if (mode.equals("pull")) {
                mode = "remove";
            } else if (mode.equals("remove")) {
                mode = "rpush";
            } else if (mode.equals("rpush")) {
                mode = "dpush";
            } else if (mode.equals("dpush")) {
                mode = "lpush";
            } else if (mode.equals("lpush")) {
                mode = "upush";
            } else {
                mode = "add";
            }
            // Rebuilding the menu moves focus to the new mode's button, which is what editAt
            // reads.
            showMenu();
            return;
        }
        // Digit keys are matched before game actions. '2' tilts up, '4' and '6' rotate by one of
        // 16 steps, '8' tilts down, '7' toggles the grid, '*' zooms in, '#' zooms out, and '0'
        // advances the color, wrapping from the last entry back to 0.
        if (keyCode == 50) {
            rotateView(0, 1);
        } else if (keyCode == 52) {
            rotateView(1, 0);
        } else if (keyCode == 54) {
            rotateView(-1, 0);
        } else if (keyCode == 55) {
            showGrid = !showGrid;
        } else if (keyCode == 56) {
            rotateView(0, -1);
        } else if (keyCode == 42) {
            zoomBy(1);
        } else if (keyCode == 35) {
            zoomBy(-1);
        } else if (keyCode == 48) {
            paletteIndex = (paletteIndex + 1) % palette.length;
            showMenu();
        } else if (actionKey == 1) {
            panUp = false;
        } else if (actionKey == 6) {
            panDown = false;
        } else if (actionKey == 2) {
            panLeft = false;
        } else if (actionKey == 5) {
            panRight = false;
        } else if (actionKey == 8) {
            // Fire edits whatever lies under the screen center.
            editAt(GameCanvas2.width / 2, GameCanvas2.height / 2);
        }
    }

    /**
     * Moves the view by the drag distance from the press point
     */
    public final synchronized void pan(int dx, int dy) {
        // Adds the distance from the press position to the current drag point; dx and dy are
        // absolute screen coordinates, not deltas.
        offsetX += dx - GameCanvas2.pressX;
        offsetY += dy - GameCanvas2.pressY;
    }

    /**
     * Hit-tests a click to add, paint, or transform a block face
     */
    public final synchronized void editAt(int screenX, int screenY) {
        // The action comes from the focused button's label. A click while a non-tool button such
        // as grid or zoom has focus hit-tests but matches no branch, so nothing is edited.
        String label = GameCanvas2.menu.getItems()[GameCanvas2.menu.focusIndex].label;
        // One-element array holding the index of the hit face.
        int targetFace[] = {0};
        // Projected points are relative to the view origin, so the click is moved into that space.
        int localX = screenX - offsetX, localY = screenY - offsetY;

        int[][] hitCube = null;
        Enumeration cubeEnum = cubes.elements();
        while (cubeEnum.hasMoreElements()) {  // Keep the last-drawn (top-most) hit face
            int[][] cube = (int[][]) cubeEnum.nextElement();
            int hit = 0;
            // Each visible face is split into triangles p0-p1-p2 and p0-p2-p3. A later hit, in
            // cube order and then faceOrder, overwrites an earlier one. This matches paint's
            // drawing order, so the face drawn last under the point wins.
            for (int f = 0; f < 6; f++) {
                hit = 0;
                int fi = faceOrder[f];
                if ((cube[8][fi] & 0xff000000) != 0) {  // Only hit-test visible faces
                    int p0 = faceIndices[fi][0], p1 = faceIndices[fi][1];
                    int p2 = faceIndices[fi][2], p3 = faceIndices[fi][3];
                    if (inTriangle(cube[p0][6], cube[p0][7],
                            cube[p1][6], cube[p1][7],
                            cube[p2][6], cube[p2][7], localX, localY)) {
                        hit = 1;
                    } else if (inTriangle(cube[p0][6], cube[p0][7],
                            cube[p2][6], cube[p2][7],
                            cube[p3][6], cube[p3][7], localX, localY)) {
                        hit = 1;
                    }
                }
                if (hit != 0) {
                    hitCube = cube;
                    targetFace[0] = faceOrder[f];
                }
            }
        }
        if (hitCube != null) {
            if (label.equals("add")) {
                // Places the new cube in the cell across the hit face, with all six faces in the
                // current color. For example, a hit on face 1 of the cube at (0,0,0) adds a cube
                // at (1,0,0).
                int nx = hitCube[0][0] + faceDx[targetFace[0]];
                int ny = hitCube[0][1] + faceDy[targetFace[0]];
                int nz = hitCube[0][2] + faceDz[targetFace[0]];
                int ci = paletteIndex;
                addCube(nx, ny, nz, new int[]{ci, ci, ci, ci, ci, ci});
            } else if (label.equals("paint")) {
                // Keeps the shade byte so the face stays visible, swaps in the new palette index,
                // then recomputes the shade.
                hitCube[8][targetFace[0]] =
                        (hitCube[8][targetFace[0]] & 0xff000000) | paletteIndex;
                computeFaceShade(hitCube, targetFace[0]);
            } else if (label.startsWith("pu") || label.endsWith("push")) {
                int[] ptIndices = faceIndices[targetFace[0]];
                // Picks the face corner closest to the click in screen pixels, by squared
                // distance; on a tie the earlier corner is kept.
                int closestDist = Integer.MAX_VALUE, ptNum = -1;
                for (int i = 0; i < ptIndices.length; i++) {
                    int dx = (hitCube[ptIndices[i]][6] + offsetX - screenX);
                    int dy = (hitCube[ptIndices[i]][7] + offsetY - screenY);
                    int d = dx * dx + dy * dy;
                    System.out.println("Collision " + ptIndices[i] + " " + d);
                    if (closestDist > d) {
                        ptNum = i;
                        closestDist = d;
                    }
                }
                int[] point = hitCube[ptIndices[ptNum]];
                // pull moves the corner one quarter cell outward along the face normal; push moves
                // it one quarter cell inward.
                if (label.equals("pull")) {
                    point[3] += faceDx[targetFace[0]];
                    point[4] += faceDy[targetFace[0]];
                    point[5] += faceDz[targetFace[0]];
                } else if (label.equals("push")) {
                    point[3] -= faceDx[targetFace[0]];
                    point[4] -= faceDy[targetFace[0]];
                    point[5] -= faceDz[targetFace[0]];
                } else {  // General movement
                    int right = label.equals("rpush") ? 1 : (
                            label.equals("lpush") ? -1 : 0);  // Horizontal direction on screen
                    int down = label.equals("dpush") ? 1 : (
                            label.equals("upush") ? -1 : 0);  // Vertical direction on screen
                    // At gentle tilts a sideways move follows the ground direction that runs right
                    // on screen, and down lowers z by one quarter cell. Each step is (right times
                    // sin or cos) / 4 in integer division, so only table values of 4 or 5 produce
                    // a step. At rotation 0, rpush moves y by -1 and leaves x alone; at rotation
                    // 2, where both values are 3, it moves nothing.
                    if (Math.abs(tilt) <= 2) {
                        point[3] += right * rotSin[rotation] / 4;
                        point[4] -= right * rotCos[rotation] / 4;
                        point[5] -= down;
                    } else {  // Apply camera slant to movement coordinates
                        // At tilt 3 or -3, tiltScale[3] is 0 and z has no effect on the screen, so
                        // down and up move across the ground instead. tilt / 3 is then 1 or -1,
                        // which flips the direction for the opposite tilt.
                        point[3] += (down * rotCos[rotation] / 4 + right * rotSin[rotation] / 4) * (tilt / 3);
                        point[4] += (down * rotSin[rotation] / 4 - right * rotCos[rotation] / 4) * (tilt / 3);
                    }
                }
                for (int i = 0; i < 3; i++) {  // Keep the offset within a signed byte of the grid position
                    // Example: grid x 2 allows fine x from 8-127 to 8+127, which is the range
                    // writePoints can store as a signed byte offset.
                    point[i + 3] = Math.min((point[i] << 2) + 127,
                            Math.max((point[i] << 2) - 127, point[i + 3]));
                }
                // Keeps the point between its axis neighbors, reshades every cube that touches it,
                // then reprojects it. No other point is reprojected.
                smoothPoint(point);
                updateLight(point);
                projectPoint(point);
            } else if (label.equals("remove")) {
                removeCube(hitCube);
            }
        }
    }

    /**
     * Stores a loaded icon image, or refreshes the slot menu while it is shown
     */
    public final void onLoaded(int menu, int n, Object o) {
        // An Image result becomes the icon sheet that makeButton uses the next time a menu is
        // built. Any other result while a menu is shown rebuilds the slot list, so a slot that
        // finished loading gets its button.
        if (o instanceof Image) {
            iconImage = (Image) o;
        } else if (GameCanvas2.menu.hasContent()) {
            loadSlots();
        }
    }

    /**
     * Handles menu button selection: save, load, navigation, palette color, and mode change
     */
    public final synchronized void onAction(Widget item, int mode) {
        if (mode != 1) {  // 1 = click, 2 = back
            // Back returns to the editor menu only when a model is loaded; with no cubes, for
            // example on the slot list, it does nothing.
            if (mode == 2 && cubes.size() != 0) {
                showMenu();
            }
            return;
        }
        if (item.label.equals("back")) {
            // Leaves the editor without saving.
            Main.game.queueState(0);
            return;
        } else if (item.label.startsWith("load")) {
            // Labels are "load" followed by the slot number, so "load3" reads slot 3.
            loadSlot(Integer.parseInt(item.label.substring(4)));
            GameCanvas2.menu.clearItems();
            showMenu();
            return;
        } else if (item.label.equals("save")) {
            // Item 1 is the TextField built by showSaveMenu.
            String t = GameCanvas2.menu.getItemText(1);
            // Saves to a new slot one past the highest existing 40- store, and never below 11:
            // with stores 40-3 and 40-12 the model goes to slot 13. If listing the stores fails,
            // the error is printed and 11 is kept.
            int max = 11;
            try {
                String[] names = RecordStore.listRecordStores();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].startsWith("40-")) {
                        int n = Integer.parseInt(names[i].substring(3));
                        max = Math.max(max, n + 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("Save " + max);
            try {
                // The record is the title string followed by the writePoints data. The same bytes
                // are stored locally and sent as command 74, opening the connection first if it is
                // closed.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                StreamUtil.writeString(out, t);
                writePoints(out);
                byte[] d = out.toByteArray();
                out.close();
                GameCanvas2.saveRecord(40, max, d);
                if (GameCanvas2.connection.closed) {
                    GameCanvas2.connection.open();
                }
                GameCanvas2.connection.send((byte) 74, d);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Leaves the editor even if writing or sending failed.
            Main.game.queueState(0);
            return;
        } else if (item.label.equals("up")) {
            rotateView(0, 1);
        } else if (item.label.equals("down")) {
            rotateView(0, -1);
        } else if (item.label.equals("left")) {
            rotateView(1, 0);
        } else if (item.label.equals("right")) {
            rotateView(-1, 0);
        } else if (item.label.equals("zoomin")) {
            zoomBy(1);
        } else if (item.label.equals("zoomout")) {
            zoomBy(-1);
        } else if (item.label.equals("color")) {
            paletteIndex = Integer.parseInt(((ColorSelector) item).getValue());
            showMenu();
        } else if (item.label.equals("grid")) {
            showGrid = !showGrid;
            showMenu();
        } else if (item.label.equals("exit")) {
            showSaveMenu();
        } else {
            // Any other label, including the mode buttons, becomes the mode, and the menu is
            // rebuilt to focus it.
            this.mode = item.label;
            showMenu();
        }
    }

    /**
     * Renders all visible block faces with lighting and optional grid
     */
    public final synchronized void paint(Graphics g) {
        System.currentTimeMillis();
        g.setColor(0xff127bb5);
        g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
        Enumeration cubeEnum = cubes.elements();
        while (cubeEnum.hasMoreElements()) {  // Draw all cubes in global Z order
            int[][] cube = (int[][]) cubeEnum.nextElement();
            for (int f = 0; f < 6; f++) {
                int fi = faceOrder[f];
                if ((cube[8][fi] & 0xff000000) != 0) {  // Only draw visible cube faces
                    int p0 = faceIndices[fi][0], p1 = faceIndices[fi][1];
                    int p2 = faceIndices[fi][2], p3 = faceIndices[fi][3];
                    // The top byte of the face word is its shade, 0..255, and it scales each color
                    // channel: a red of 200 at shade 180 draws as 200*180/255 = 141.
                    int a = cube[8][fi] >>> 24;  // Shade
                    int rgb = palette[cube[8][fi] & 0xffffff];
                    g.setColor(0xff000000 | ((rgb >> 16) & 0xff) * a / 255 << 16 |
                            ((rgb >> 8) & 0xff) * a / 255 << 8 | (rgb & 0xff) * a / 255);
                    int p1x = cube[p1][6] - cube[p0][6];  // Cross-product screen-space clockwise
                    int p1y = cube[p1][7] - cube[p0][7];
                    int p2x = cube[p2][6] - cube[p0][6];
                    int p2y = cube[p2][7] - cube[p0][7];
                    int p3x = cube[p3][6] - cube[p0][6];
                    int p3y = cube[p3][7] - cube[p0][7];
                    // The larger of the two triangle cross products decides culling. The face is
                    // drawn when either one is non-negative, so faces turned away are skipped
                    // while a bent face with one half facing forward is still drawn.
                    int cv = Math.max(p1x * p2y - p1y * p2x, p1x * p3y - p1y * p3x);
                    if (cv >= 0) {
                        Model.fillQuad(g,
                                offsetX + cube[p0][6], offsetY + cube[p0][7],
                                offsetX + cube[p1][6], offsetY + cube[p1][7],
                                offsetX + cube[p2][6], offsetY + cube[p2][7],
                                offsetX + cube[p3][6], offsetY + cube[p3][7]);
                        // The grid overlay outlines the face and marks its center with a square in
                        // the face's axis color, one eighth of a grid cell wide.
                        if (showGrid) {
                            g.setColor(0x40000000);
                            g.drawLine(offsetX + cube[p0][6], offsetY + cube[p0][7],
                                    offsetX + cube[p1][6], offsetY + cube[p1][7]);
                            g.drawLine(offsetX + cube[p1][6], offsetY + cube[p1][7],
                                    offsetX + cube[p2][6], offsetY + cube[p2][7]);
                            g.drawLine(offsetX + cube[p2][6], offsetY + cube[p2][7],
                                    offsetX + cube[p3][6], offsetY + cube[p3][7]);
                            g.drawLine(offsetX + cube[p0][6], offsetY + cube[p0][7],
                                    offsetX + cube[p3][6], offsetY + cube[p3][7]);
                            g.setColor(faceColor[fi]);
                            g.fillRect(
                                    offsetX + (cube[p0][6] + cube[p1][6] + cube[p2][6] + cube[p3][6]) / 4
                                            - GameCanvas2.gridHeight / 2 / 8,
                                    offsetY + (cube[p0][7] + cube[p1][7] + cube[p2][7] + cube[p3][7]) / 4
                                            - GameCanvas2.gridHeight / 2 / 8,
                                    GameCanvas2.gridHeight / 8, GameCanvas2.gridHeight / 8);
                        }
                    }
                }
            }
        }
        System.currentTimeMillis();
        // When trial is set, two short lines mark the screen center, where the fire key edits.
        if (GameCanvas2.trial) {
            g.setColor(-2147483648);
            g.drawLine(GameCanvas2.width / 2, GameCanvas2.height / 2,
                    GameCanvas2.width / 2 + GameCanvas2.gridHeight / 3,
                    GameCanvas2.height / 2 + GameCanvas2.gridHeight / 3);
            g.drawLine(GameCanvas2.width / 2, GameCanvas2.height / 2,
                    GameCanvas2.width / 2, GameCanvas2.height / 2 + GameCanvas2.gridHeight / 2);
        }
    }

    /**
     * Populates the slot-selection menu with saved model entries from RMS
     */
    private void loadSlots() {
        try {
            // The list is at least 11 slots long and grows to one past the highest saved slot.
            int editorStartSlot = 11, minSlot = editorStartSlot;
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; i < names.length; i++) {
                if (names[i].startsWith("40-")) {
                    int n = Integer.parseInt(names[i].substring(3));
                    minSlot = Math.max(minSlot, n + 1);
                }
            }
            // Buttons are stored in reverse order: slot n goes to index length - n - 1. With 11
            // slots, slot 2 lands at index 8 and the highest slot is listed first.
            Widget[] slots = new Widget[minSlot];
            for (int i = 0; i < names.length; i++) {
                if (names[i].startsWith("40-")) {
                    int n = Integer.parseInt(names[i].substring(3));
                    InputStream in = GameCanvas2.loadRecord(40, n);
                    slots[slots.length - n - 1] =
                            Button.create("load" + n,
                                    "Слот " + (n + 1) + ", " + StreamUtil.readShortString(in));
                    in.close();
                }
            }
            // Each slot with no local record shows a placeholder and is requested from Loader;
            // onLoaded then rebuilds this list.
            for (int i = 0; i < slots.length; i++) {
                if (slots[slots.length - i - 1] == null) {
                    slots[slots.length - i - 1] = new LabelWidget("Загружается...", -1);
                    Loader.load(40, i, i, this);
                }
            }
            GameCanvas2.menu.showMenu(this, "Открыть", slots);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog prompting for mesh title before saving all points, cubes, and colors to RMS
     */
    private void showSaveMenu() {
        // The text field must stay at index 1, because onAction reads the title from item 1.
        GameCanvas2.menu.showMenu(this, "Сохранить", new Widget[]{
                new LabelWidget("Название", -1),
                new TextField(title, 16, false),
                Button.create("save", "OK")
        });
    }

    /**
     * Rotates and tilts the camera view, re-sorts face draw order by depth, and recomputes points
     */
    private void rotateView(int horizontal, int vertical) {
        // Adding the table length before the modulo keeps a step of -1 from going negative:
        // rotation 0 minus 1 gives 15. Tilt is clamped to -3..3.
        rotation = (rotation + rotCos.length + horizontal) % rotCos.length;
        tilt = Math.max(-3, Math.min(3, tilt + vertical));
        // Sort faces by ascending view depth
        int i = 0;
        // Gnome sort of the six faces by the depth of their outward direction, lowest first, so
        // nearer faces are drawn later. Equal depths never swap, so their previous order is kept.
        // Example at rotation 2, tilt 1 from the starting order: the depths are -3, 3, -3, 3, -1,
        // 1 and the order becomes 0, 2, 4, 5, 1, 3.
        while (i < faceOrder.length - 1) {
            int d1 = depth(
                    faceDx[faceOrder[i]], faceDy[faceOrder[i]], faceDz[faceOrder[i]]);
            int d2 = depth(
                    faceDx[faceOrder[i + 1]], faceDy[faceOrder[i + 1]], faceDz[faceOrder[i + 1]]);
            System.out.println("updatePoints " + i + " " + d1 + " " + d2);
            if (d1 > d2) {
                int tmp = faceOrder[i];
                faceOrder[i] = faceOrder[i + 1];
                faceOrder[i + 1] = tmp;
                if (i > 0) {
                    i--;
                }
                continue;
            }
            i++;
        }
        for (int n = 0; n < faceOrder.length; n++) {
            System.out.println("updatePoints sorted " + faceOrder[n]);
        }
        // Every point must be reprojected and the cubes resorted for the new angle before
        // recentering, because centerView averages the new screen positions.
        updatePoints();
        sortCubes();
        centerView();
        showMenu();
    }

    /**
     * Adjusts the zoom level by a power-of-2 step
     */
    private void zoomBy(int dir) {
        // Zoom doubles up to 32 or halves down to 1, for example 2 to 4 or 2 to 1. Depth order
        // does not depend on zoom, so no resort is needed.
        if (dir > 0) {
            zoom = Math.min(32, zoom << 1);
        } else {
            zoom = Math.max(1, zoom / 2);
        }
        updatePoints();
        centerView();
        showMenu();
    }

    /**
     * Loads a saved mesh from RMS by slot index into the editor
     */
    private boolean loadSlot(int n) {
        System.out.println("Load " + n);
        try {
            // The old model is cleared only after the record opens. A failure while reading keeps
            // whatever was read so far and returns false.
            InputStream in = GameCanvas2.loadRecord(40, n);
            points.removeAllElements();
            cubes.removeAllElements();
            title = StreamUtil.readShortString(in);
            readPoints(in);
            in.close();
            // readPoints and addCube already projected every point, so only the origin needs
            // updating.
            centerView();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Deserializes points and cubes from an input stream into the internal vectors
     */
    private void readPoints(InputStream in) throws IOException {
        // The top two bits of the first short pick the point encoding and the low 14 bits give the
        // count. Only points stored in the record are read here; cube corners missing from it are
        // created at their grid corner by addCube.
        int count = StreamUtil.readUnsignedShort(in);
        int pointsLeft = count & 0x3fff;
        if (count < 0x4000) {  // Offsets packed into one byte, base 6
            for (int i = 0; i < pointsLeft; i++) {
                int x = StreamUtil.readSignedByte(in);
                int y = StreamUtil.readSignedByte(in);
                int z = StreamUtil.readSignedByte(in);
                int pp = StreamUtil.readUnsignedByte(in);
                // Each offset is a base-6 digit minus 2, range -2..3: pp = 100 gives digits 4, 4,
                // 2 and offsets 2, 2, 0.
                int[] p = new int[]{
                        x, y, z,
                        (x << 2) + pp % 6 - 2,
                        (y << 2) + pp / 6 % 6 - 2,
                        (z << 2) + pp / 36 - 2, 0, 0};
                points.addElement(p);
                projectPoint(p);
            }
        } else if (count < 0x8000) {  // Offsets packed into 4-bit fields
            for (int i = 0; i < pointsLeft; i++) {
                int x = StreamUtil.readSignedByte(in);
                int y = StreamUtil.readSignedByte(in);
                int z = StreamUtil.readSignedByte(in);
                int ph = StreamUtil.readUnsignedShort(in);
                // Three 4-bit fields minus 8, range -8..7, taken from the low bits upward for x,
                // y, z.
                int[] p = new int[]{
                        x, y, z,
                        (x << 2) + (ph & 0xf) - 8,
                        (y << 2) + (ph >> 4 & 0xf) - 8,
                        (z << 2) + (ph >> 8 & 0xf) - 8, 0, 0};
                points.addElement(p);
                projectPoint(p);
            }
        } else {  // Offsets as separate signed bytes
            // This is the form writePoints produces, with offsets -128..127.
            for (int i = 0; i < pointsLeft; i++) {
                int x = StreamUtil.readSignedByte(in);
                int y = StreamUtil.readSignedByte(in);
                int z = StreamUtil.readSignedByte(in);
                int px = StreamUtil.readSignedByte(in);
                int py = StreamUtil.readSignedByte(in);
                int pz = StreamUtil.readSignedByte(in);
                int[] p = new int[]{
                        x, y, z,
                        (x << 2) + px,
                        (y << 2) + py,
                        (z << 2) + pz, 0, 0};
                points.addElement(p);
                projectPoint(p);
            }
        }
        // Cubes come after points, so addCube finds the stored moved points by grid position and
        // reuses them instead of creating fresh ones. Face colors are read as plain palette
        // indices, and addCube then sets the shade of exposed faces.
        count = StreamUtil.readUnsignedShort(in);
        for (int i = 0; i < count; i++) {
            int x = StreamUtil.readSignedByte(in);
            int y = StreamUtil.readSignedByte(in);
            int z = StreamUtil.readSignedByte(in);
            int[] colors = new int[6];
            for (int n = 0; n < 6; n++) {
                colors[n] = StreamUtil.readUnsignedByte(in);
            }
            addCube(x, y, z, colors);
        }
    }

    /**
     * Serializes points and cubes to an output stream for RMS storage
     */
    private void writePoints(OutputStream out) throws IOException {
        int pnum = 0;
        Enumeration pointEnum = points.elements();
        while (pointEnum.hasMoreElements()) {  // Mark points moved off their grid position
            int[] p = (int[]) pointEnum.nextElement();
            if (p[3] == p[0] << 2 && p[4] == p[1] << 2 && p[5] == p[2] << 2) {
                continue;
            }
            // The mark lifts p[7], the projected y, to 0x08000000 or more so the second pass can
            // recognise it. It is removed at the end, which restores the projection.
            p[7] += 0x0c000000;
            pnum++;
        }
        // The top bit 0x8000 selects the six-signed-byte format in readPoints.
        StreamUtil.writeShort(out, pnum | 0x8000);
        System.out.println("Points: " + pnum);
        pointEnum = points.elements();
        while (pointEnum.hasMoreElements()) {
            int[] p = (int[]) pointEnum.nextElement();
            if (p[7] >= 0x08000000) {
                // Offset from the grid corner in quarter cells: grid x 1 at fine x 6 writes 1,
                // then 2. editAt clamps offsets so they fit a signed byte.
                int x = p[3] - (p[0] << 2);
                int y = p[4] - (p[1] << 2);
                int z = p[5] - (p[2] << 2);
                StreamUtil.writeByte(out, p[0]);
                StreamUtil.writeByte(out, p[1]);
                StreamUtil.writeByte(out, p[2]);
                StreamUtil.writeByte(out, x);
                StreamUtil.writeByte(out, y);
                StreamUtil.writeByte(out, z);
                pnum--;
            }
        }
        System.out.println("Left: " + pnum);
        // Each cube is written as its origin corner and six face words; readPoints reads these
        // back as unsigned bytes and treats them as palette indices.
        StreamUtil.writeShort(out, cubes.size());
        Enumeration cubeEnum = cubes.elements();
        while (cubeEnum.hasMoreElements()) {
            int[][] cube = (int[][]) cubeEnum.nextElement();
            StreamUtil.writeByte(out, cube[0][0]);
            StreamUtil.writeByte(out, cube[0][1]);
            StreamUtil.writeByte(out, cube[0][2]);
            for (int n = 0; n < 6; n++) {
                StreamUtil.writeByte(out, cube[8][n]);
            }
        }
        // Removes the marks so p[7] holds the projected y again.
        pointEnum = points.elements();
        while (pointEnum.hasMoreElements()) {
            int[] p = (int[]) pointEnum.nextElement();
            if (p[7] >= 0x08000000) {
                p[7] -= 0x0c000000;
            }
        }
    }

    /**
     * Builds and shows the editor menu with tool buttons and color selector
     */
    private void showMenu() {
        // There are 18 widgets when add or paint is active, to make room for the color selector.
        Widget[] w = new Widget[17 +
                (mode.equals("add") || mode.equals("paint") ? 1 : 0)];
        // Buttons are one grid cell square, and the icon index picks a cell in the icon sheet.
        // Navigation and zoom sit at the right edge, five tools in a row centered in a six-cell
        // span at the top, and the four direction moves in the row below.
        w[0] = makeButton("exit", "<", 7, 0);
        w[1] = makeButton("zoomin", "+", 5, GameCanvas2.width - GameCanvas2.gridHeight);
        w[2] = makeButton("zoomout", "-", 13, GameCanvas2.width - GameCanvas2.gridHeight,
                GameCanvas2.gridHeight * 2);
        w[3] = makeButton("up", "*", 6, GameCanvas2.width - GameCanvas2.gridHeight * 2);
        w[4] = makeButton("down", "*", 6, GameCanvas2.width - GameCanvas2.gridHeight * 2,
                GameCanvas2.gridHeight * 2);
        w[5] = makeButton("left", "*", 6, GameCanvas2.width - GameCanvas2.gridHeight * 3,
                GameCanvas2.gridHeight);
        w[6] = makeButton("right", "*", 6, GameCanvas2.width - GameCanvas2.gridHeight,
                GameCanvas2.gridHeight);
        int centerX = (GameCanvas2.width - GameCanvas2.gridHeight * 6) / 2;
        w[7] = makeButton("remove", "X", 3, centerX + GameCanvas2.gridHeight * 4);
        w[8] = makeButton("pull", "^", 2, centerX + GameCanvas2.gridHeight * 3);
        w[9] = makeButton("push", "v", 1, centerX + GameCanvas2.gridHeight * 2);
        w[10] = makeButton("paint", "~", 4, centerX + GameCanvas2.gridHeight);
        w[11] = makeButton("add", "+", 0, centerX);
        w[12] = makeButton("grid", "#", 8, GameCanvas2.width - GameCanvas2.gridHeight * 2,
                GameCanvas2.gridHeight);
        w[13] = makeButton("rpush", ">", 9, centerX + GameCanvas2.gridHeight,
                GameCanvas2.gridHeight);
        w[14] = makeButton("dpush", "v", 10, centerX + GameCanvas2.gridHeight * 2,
                GameCanvas2.gridHeight);
        w[15] = makeButton("lpush", "<", 11, centerX + GameCanvas2.gridHeight * 3,
                GameCanvas2.gridHeight);
        w[16] = makeButton("upush", "^", 12, centerX + GameCanvas2.gridHeight * 4,
                GameCanvas2.gridHeight);
        if (w.length == 18) {
            String[] ln = new String[Math.min(palette.length,
                    GameCanvas2.width / GameCanvas2.gridHeight)];
            int[] cv = new int[ln.length];
            // Shows a window of up to width/gridHeight colors, centered on the current one where
            // the palette allows. With 50 colors, a window of 8 and index 7, pm = max(0, min(42,
            // 3)) = 3, so colors 3..10 are shown with entry 4 selected.
            int pm = Math.max(0, Math.min(palette.length - cv.length, paletteIndex - cv.length / 2));
            for (int i = 0; i < cv.length; i++) {
                cv[i] = palette[i + pm];
                ln[i] = String.valueOf(i + pm);
            }
            // Option labels are the palette indices, which onAction parses back with
            // Integer.parseInt.
            ColorSelector op = new ColorSelector("color", ln, cv);
            op.selected[0] = paletteIndex - pm;
            op.setBounds(GameCanvas2.width, GameCanvas2.gridHeight);
            op.y = GameCanvas2.height - GameCanvas2.gridHeight;
            w[17] = op;
        }
        // Focus on the current mode is what later clicks and fire presses act on.
        Panel.listener = this;
        GameCanvas2.menu.transparent = true;
        GameCanvas2.menu.setItems(w);
        GameCanvas2.menu.focusByLabel(mode);
    }

    /**
     * Adds or updates a cube block at (x,y,z) with the given face colors, merging adjacent faces as transparent
     */
    private void addCube(int x, int y, int z, int[] colors) {
        // Corners are built so that corner i+2j+4k is at (x+i, y+j, z+k), matching faceIndices. An
        // existing point at that grid position is shared; otherwise a new point is made at its
        // grid corner, limited by its neighbors and projected.
        int[][] cube = new int[9][];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 2; k++) {
                    int pi = i + (j << 1) + (k << 2);
                    int px = x + i;
                    int py = y + j;
                    int pz = z + k;
                    Enumeration pointEnum = points.elements();
                    int[] p = null;
                    while (pointEnum.hasMoreElements()) {
                        p = (int[]) pointEnum.nextElement();
                        if (p[0] == px && p[1] == py && p[2] == pz) {
                            break;
                        }
                        p = null;
                    }
                    if (p == null) {
                        p = new int[]{px, py, pz, px << 2, py << 2, pz << 2, 0, 0};
                        smoothPoint(p);
                        projectPoint(p);
                        points.addElement(p);
                    }
                    cube[pi] = p;
                }
            }
        }
        // The caller's array itself is stored, so it must not be reused for another cube.
        cube[8] = colors;
        // A face next to another cube gets shade 0 on both sides, so neither is drawn or hit. An
        // open face is set to 0xff and then given its computed shade.
        for (int i = 0; i < 6; i++) {
            int[][] nb = findCube(
                    x + faceDx[i], y + faceDy[i], z + faceDz[i]);
            if (nb == null) {
                cube[8][i] |= 0xff000000;
                computeFaceShade(cube, i);
            } else {
                cube[8][i] &= 0x00ffffff;
                nb[8][oppositeFace[i]] &= 0x00ffffff;
            }
        }
        cubes.addElement(cube);
        // Resorting keeps paint and editAt walking cubes back to front.
        sortCubes();
    }

    /**
     * Removes the specified cube block and updates adjacent face transparency
     */
    private void removeCube(int[][] cube) {
        // Neighbors regain the face that touched the removed cube, with a fresh shade.
        cubes.removeElement(cube);
        int cx = cube[0][0], cy = cube[0][1], cz = cube[0][2];
        for (int i = 0; i < 6; i++) {
            int[][] nb = findCube(
                    cx + faceDx[i], cy + faceDy[i], cz + faceDz[i]);
            if (nb != null) {
                nb[8][oppositeFace[i]] |= 0xff000000;
                computeFaceShade(nb, oppositeFace[i]);
            }
        }
        Enumeration cubeEnum = cubes.elements();
        while (cubeEnum.hasMoreElements()) {  // Mark points still used by a cube
            int[][] c = (int[][]) cubeEnum.nextElement();
            for (int i = 0; i < 8; i++) {
                // Checking the mark first keeps a corner shared by several cubes from being marked
                // twice.
                if (c[i][7] < 0x08000000) {
                    c[i][7] += 0x0c000000;
                }
            }
        }
        // Unmarked points belong to no cube and are dropped; the index only advances when nothing
        // was removed.
        for (int i = 0; i < points.size(); ) {
            int[] p = (int[]) points.elementAt(i);
            if (p[7] < 0x08000000) {
                points.removeElementAt(i);
            } else {
                i++;
            }
        }
        // Clearing the marks restores p[7] to the projected y.
        Enumeration pointEnum = points.elements();
        while (pointEnum.hasMoreElements()) {
            int[] p = (int[]) pointEnum.nextElement();
            if (p[7] >= 0x08000000) {
                p[7] -= 0x0c000000;
            }
        }
    }

    /**
     * Sorts cubes in-place by ascending view depth
     */
    private void sortCubes() {
        // Gnome sort by the depth of each cube's origin corner, lowest first; with zero or one
        // cube there is nothing to order.
        int n = cubes.size() - 1;
        if (n <= 0) {
            return;
        }
        int i = 0;
        while (i < n) {
            int[][] ci = (int[][]) cubes.elementAt(i);
            int[][] cn = (int[][]) cubes.elementAt(i + 1);
            if (depth(ci[0][0], ci[0][1], ci[0][2]) >
                    depth(cn[0][0], cn[0][1], cn[0][2])) {
                cubes.setElementAt(cn, i);
                cubes.setElementAt(ci, i + 1);
                if (i != 0) {
                    i--;
                }
                continue;
            }
            i++;
        }
    }

    /**
     * Finds the cube block that owns the given grid coordinates (x,y,z)
     */
    private int[][] findCube(int x, int y, int z) {
        // Linear search by origin corner; the first match wins.
        Enumeration cubeEnum = cubes.elements();
        while (cubeEnum.hasMoreElements()) {
            int[][] cube = (int[][]) cubeEnum.nextElement();
            if (cube[0][0] == x && cube[0][1] == y && cube[0][2] == z) {
                return cube;
            }
        }
        return null;
    }

    /**
     * Re-projects all points to screen space
     */
    private void updatePoints() {
        Enumeration pointEnum = points.elements();
        while (pointEnum.hasMoreElements()) {
            int[] p = (int[]) pointEnum.nextElement();
            projectPoint(p);
        }
    }

    /**
     * Computes isometric-like screen coordinates for a 3D point using rotation and tilt
     */
    private void projectPoint(int[] p) {
        // Screen x is zoom*(x*sin - y*cos). Screen y adds a ground term, zoom*(x*cos + y*sin)
        // times tilt/2 with tilt clamped to -2..2, and a height term, zoom*z*tiltScale[|tilt|].
        // Example at rotation 2, tilt 1, zoom 2: fine point (4,0,0) lands at (24, 12) and (0,0,4)
        // at (0, -32).
        int p1 = zoom * rotSin[rotation];
        int p2 = -zoom * rotCos[rotation];
        int p3 = zoom * rotCos[rotation];
        int p4 = zoom * rotSin[rotation];
        int p5 = zoom * tiltScale[Math.abs(tilt)];
        p[6] = p[3] * p1 + p[4] * p2 + 0;
        p[7] = (p[3] * p3 + p[4] * p4) * Math.max(-2, Math.min(2, tilt)) / 2 + p[5] * p5;
    }

    /**
     * Clamps a point's offset so it does not pass its neighbours along each axis
     */
    private void smoothPoint(int[] p) {
        // For each existing point one grid step below along a single axis, p's fine coordinate on
        // that axis is raised to at least the neighbor's; for one step above, it is lowered to at
        // most the neighbor's. Example: p at grid x 2, fine 8, with its x 1 neighbor at fine 10,
        // becomes fine 10.
        Enumeration pointEnum = points.elements();
        while (pointEnum.hasMoreElements()) {
            int[] op = (int[]) pointEnum.nextElement();
            if (op[0] == p[0]) {
                if (op[1] == p[1]) {
                    if (op[2] == p[2] - 1) {
                        p[5] = Math.max(p[5], op[5]);
                    } else if (op[2] == p[2] + 1) {
                        p[5] = Math.min(p[5], op[5]);
                    }
                } else if (op[2] == p[2]) {
                    if (op[1] == p[1] - 1) {
                        p[4] = Math.max(p[4], op[4]);
                    } else if (op[1] == p[1] + 1) {
                        p[4] = Math.min(p[4], op[4]);
                    }
                }
            } else if (op[1] == p[1] && op[2] == p[2]) {
                if (op[0] == p[0] - 1) {
                    p[3] = Math.max(p[3], op[3]);
                } else if (op[0] == p[0] + 1) {
                    p[3] = Math.min(p[3], op[3]);
                }
            }
        }
    }

    /**
     * Recomputes face shades for all cubes that contain the given changed point
     */
    private void updateLight(int[] p) {
        System.out.println("updateLight " + p[0] + " " + p[1] + " " + p[2]);
        Enumeration cubeEnum = cubes.elements();
        while (cubeEnum.hasMoreElements()) {
            int[][] cube = (int[][]) cubeEnum.nextElement();
            // A cube contains grid point p when p equals its origin or origin plus one on each
            // axis, that is, when p is one of its eight corners.
            if ((cube[0][0] == p[0] || cube[0][0] + 1 == p[0]) &&
                    (cube[0][1] == p[1] || cube[0][1] + 1 == p[1]) &&
                    (cube[0][2] == p[2] || cube[0][2] + 1 == p[2])) {
                for (int i = 0; i < 6; i++) {
                    computeFaceShade(cube, i);
                }
            }
        }
    }

    /**
     * Computes per-face shade based on the surface normal vs light direction, and checkerboard parity offset
     */
    private static void computeFaceShade(int[][] cube, int f) {
        // Hidden faces keep shade 0 and are skipped.
        if ((cube[8][f] & 0xff000000) == 0) {
            return;
        }
        int p0 = faceIndices[f][0], p1 = faceIndices[f][1];
        int p2 = faceIndices[f][2], p3 = faceIndices[f][3];
        int p1x = cube[p1][3] - cube[p0][3];
        int p1y = cube[p1][4] - cube[p0][4];
        int p1z = cube[p1][5] - cube[p0][5];
        int p2x = cube[p2][3] - cube[p0][3];
        int p2y = cube[p2][4] - cube[p0][4];
        int p2z = cube[p2][5] - cube[p0][5];
        int p3x = cube[p3][3] - cube[p0][3];
        int p3y = cube[p3][4] - cube[p0][4];
        int p3z = cube[p3][5] - cube[p0][5];
        // The normal is the sum of the cross products of triangles p0-p1-p2 and p0-p2-p3, taken
        // from fine coordinates, so a bent face gets an averaged normal.
        int cx = p1y * p2z - p1z * p2y + (p2y * p3z - p2z * p3y);
        int cy = p1z * p2x - p1x * p2z + (p2z * p3x - p2x * p3z);
        int cz = p1x * p2y - p1y * p2x + (p2x * p3y - p2y * p3x);
        int sh = faceShade[f];
        try {
            double d = Math.sqrt(cx * cx + cy * cy + cz * cz);
            // The shade is 180 plus the length-normalised absolute weighting 80 for x, 10 for y
            // and 40 for z, capped at 255: a flat x face gives 255, a y face 190, a z face 220. A
            // zero normal gives 0.0/0.0, which is NaN and casts to 0, so the shade is 180.
            sh = Math.min(255, (int) (Math.abs(cx * 80.0 + cy * 10.0 + cz * 40.0) / d + 180.0));
        } catch (Exception ex) {
        }
        // Cubes whose coordinate sum is even are 5 darker, giving a checkerboard between
        // neighbors. A negative odd sum gives -1, not 0, so it still counts as odd. After this
        // step an open face's shade stays at 175 or more, never 0.
        if (((cube[0][0] + cube[0][1] + cube[0][2]) % 2) == 0)
            sh -= 5;
        cube[8][f] = (cube[8][f] & 0x00ffffff) | sh << 24;
    }

    /**
     * Tests whether screen point (px,py) lies inside the triangle formed by the three vertices
     */
    private static boolean inTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int px, int py) {
        // Barycentric weights scaled to thousandths. A zero determinant means a degenerate
        // triangle, which never contains the point. Example: triangle (0,0), (10,0), (0,10) with
        // point (2,2) gives detT 100 and weights 600, 200, 200, all within 0..1000, so the result
        // is true. Points on an edge count as inside.
        long detT = (y2 - y3) * (x1 - x3) + (x3 - x2) * (y1 - y3);
        if (detT == 0) {
            return false;
        }
        long l1 = ((y2 - y3) * (px - x3) + (x3 - x2) * (py - y3)) * 1000L / detT;
        long l2 = ((y3 - y1) * (px - x3) + (x1 - x3) * (py - y3)) * 1000L / detT;
        long l3 = 1000 - l1 - l2;
        if (0 <= l1 && l1 <= 1000 && 0 <= l2 && l2 <= 1000 && 0 <= l3 && l3 <= 1000) {
            return true;
        }
        return false;
    }

    /**
     * Creates a button widget positioned at the given menu slot X coordinate
     */
    private final Button makeButton(String cmd, String text, int index, int x) {
        return makeButton(cmd, text, index, x, 0);
    }

    /**
     * Creates a tool button widget using loaded icon image or text fallback
     */
    private Button makeButton(String cmd, String text, int index, int x, int y) {
        // Once the icon sheet is loaded, the icon index picks a gridHeight cell, 8 per row: index
        // 13 is column 5, row 1. Before it loads, the text label is used.
        Button b = iconImage == null ?
                Button.create(cmd, text) :
                Button.create(cmd, iconImage,
                        GameCanvas2.gridHeight * (index % 8), GameCanvas2.gridHeight * (index / 8),
                        GameCanvas2.gridHeight,
                        GameCanvas2.gridHeight);
        b.setBounds(GameCanvas2.gridHeight, GameCanvas2.gridHeight);
        b.setPosition(x, y);
        return b;
    }

    /**
     * Computes view-space depth using rotation and tilt (used for sorting)
     */
    private final int depth(int x, int y, int z) {
        // Larger values are drawn later. At rotation 0 (cos 5, sin 0) and tilt 1, cube (1,0,0) has
        // depth 5 and cube (0,0,1) depth 1.
        return rotCos[rotation] * x + rotSin[rotation] * y + tilt * z;
    }

    /**
     * Re-centers the camera so the model centroid is at the screen center
     */
    private final void centerView() {
        // Sums in long and averages the projected positions. With no points the average is 0, so
        // the origin sits at the screen center.
        long cx = 0, cy = 0;
        Enumeration e = points.elements();
        while (e.hasMoreElements()) {
            int[] p = (int[]) e.nextElement();
            cx += p[6];
            cy += p[7];
        }
        if (points.size() != 0) {
            cx /= points.size();
            cy /= points.size();
        }
        System.out.println("Center " + cx + " " + cy);
        offsetX = GameCanvas2.width / 2 - (int) cx;
        offsetY = GameCanvas2.height / 2 - (int) cy;
    }
}
