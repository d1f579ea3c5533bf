/*
 * A shared underlined, medium-size system font for link text, created once when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final Font linkFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
}
