/*
 * A StringItem with no label that shows the given text in hyperlink appearance.
 */
package unnamed;

import javax.microedition.lcdui.StringItem;

public final class LinkItem extends StringItem {
    public LinkItem(String text) {
        super(null, text, StringItem.HYPERLINK);
    }
}
