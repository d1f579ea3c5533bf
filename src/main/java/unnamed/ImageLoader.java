/*
 * Loads, once, the token-to-image table from the resource named by the image_conf property and
 * creates each image from the path the table gives. A missing table or a bad image is logged and
 * skipped. Later calls match tokens against text or fetch an image by token.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Emoticon images: the table named by "image_conf" maps a text token to an image in the jar.
 */
public final class ImageLoader {
    private static ImageLoader instance;

    private final Hashtable images = new Hashtable();

    private final Logger log = Logger.getLogger(getClass().getName());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    public synchronized void preload() {
        // A non-empty table means preload already ran; if every image failed, it stays empty and
        // the next call tries again.
        if (!images.isEmpty()) return;
        PropertyTable table = new PropertyTable();
        try {
            // If the table can't be read, the loop below finds no keys and nothing loads.
            table.load(getClass().getResourceAsStream(AppConfig.getInstance().getProperty("image_conf")));
        } catch (Exception e) {
            log.error("No image table", e);
        }
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            String token = (String) e.nextElement();
            try {
                images.put(token, Image.createImage(table.get(token)));
            } catch (Exception ex) {
                log.error("Bad image " + token, ex);
            }
        }
    }

    /**
     * Whether some token of the table occurs in text.
     */
    public boolean isImageLink(String text) {
        for (Enumeration e = images.keys(); e.hasMoreElements();) {
            // A plain substring search per token, so the text is scanned once for each loaded
            // token.
            if (text.indexOf((String) e.nextElement()) >= 0) return true;
        }
        return false;
    }

    public Image load(String token) {
        // Returns null for an unknown token or for one whose image failed to load.
        return (Image) images.get(token);
    }
}
