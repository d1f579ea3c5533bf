package unnamed;

import javax.microedition.lcdui.StringItem;

/**
 * Text with no label, shown with hyperlink appearance.
 */
public final class StatusItem extends StringItem {
    public StatusItem(String text) {
        super(null, text, StringItem.HYPERLINK);
    }
}
