/*
 * Turns an item's trimmed text into a URL and passes it to the MIDlet's platformRequest; a request
 * that can't be opened is only logged.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Hands a link (LinkItem) or a number item to the phone.
 */
public final class ItemActionHandler {
    private final Logger log = Logger.getLogger(getClass().getName());

    public void handle(Item item) {
        String text = ((StringItem) item).getText().trim();
        String url = "tel:" + text;
        if (item instanceof LinkItem) url = text.startsWith("www.") || text.startsWith("wap.") ? "http://" + text : text;
        try {
            ScreenManager.getInstance().midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            log.error("Cannot open " + url, e);
        }
    }
}
