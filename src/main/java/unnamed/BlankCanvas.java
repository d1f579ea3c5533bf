package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The blank screen shown while the app quits.
 */
public final class BlankCanvas extends Canvas {

    public BlankCanvas(SessionManager owner) {
    }

    public final void paint(Graphics g) {
    }
}
