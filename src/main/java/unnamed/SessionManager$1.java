package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SessionManager$1 extends Canvas {

    public SessionManager$1(SessionManager owner) {
        super();
    }

    public final void paint(Graphics g) {
    }
}
