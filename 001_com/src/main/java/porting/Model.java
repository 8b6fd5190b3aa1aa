/*
 * Static helpers that open a bundled resource through the game object's class, wrap the next
 * record of a record enumeration in a byte stream, and fill a four-cornered shape as two
 * triangles.
 */
package porting;

import com.lorvitor.Main;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public class Model {
    public static final InputStream openResource(String name) {
        return Main.game.getClass().getResourceAsStream(name);
    }

    public static final InputStream readRecord(RecordEnumeration re) throws RecordStoreException {
        if (re.hasNextElement()) {
            byte b[] = re.nextRecord();
            return new ByteArrayInputStream(b);
        }
        // Returns null once the enumeration has no records left.
        return null;
    }

    /**
     * Splits along the x0,y0 to x2,y2 diagonal, so the corners must come in order around the edge
     * for a convex shape to fill fully.
     */
    public static final void fillQuad(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
        g.fillTriangle(x0, y0, x2, y2, x3, y3);
    }
}
