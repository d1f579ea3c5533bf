/*
 * Loads one property table per language code listed in the "languages" setting and answers lookups
 * from the current one, falling back to the first listed language and then to the key itself. The
 * current language starts at index 0, moves to the device locale's language and then to the stored
 * "language" setting, each only when that code is listed. setLanguage switches it, stores it and
 * calls refresh on every registered screen. The static helpers build the commands and form items
 * the screens use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * Localized strings of the chosen language (from /lang/&lt;code&gt;.properties), the language
 * list, localized commands, and the items the forms are built of.
 */
public final class Strings {
    private static Strings instance;

    public Language[] languages;

    private PropertyTable[] tables;

    private int current;

    private final Vector listeners = new Vector();

    private final Logger log = Logger.getLogger(getClass().getName());

    private Strings() {
        String[] codes = AppConfig.getInstance().getSplitProperty("languages", ",");
        languages = new Language[codes.length];
        tables = new PropertyTable[codes.length];
        for (int i = 0; i < codes.length; i++) {
            tables[i] = new PropertyTable();
            try {
                // A missing or unreadable file is logged and leaves that table empty, so its
                // lookups fall through to the fallbacks in get.
                tables[i].load(getClass().getResourceAsStream("/lang/" + codes[i] + ".properties"));
            } catch (Exception e) {
                log.error("No language file for " + codes[i], e);
            }
            languages[i] = new Language();
            languages[i].code = codes[i];
            // A language without "lang.name" is listed under its code.
            languages[i].name = get(tables[i], "lang.name", codes[i]);
        }
        String locale = System.getProperty("microedition.locale");
        // Only the part before the first "-" or "_" is matched, e.g. "de-DE" selects "de".
        if (locale != null) select(new Splitter(locale, "-_").nextToken());
        // The stored choice comes last, so it wins over the locale when both are listed.
        select(AppConfig.getInstance().getProperty("language"));
    }

    public static synchronized Strings getInstance() {
        if (instance == null) instance = new Strings();
        return instance;
    }

    private boolean select(String code) {
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].code.equals(code)) {
                current = i;
                return true;
            }
        }
        return false;
    }

    private static String get(PropertyTable table, String key, String fallback) {
        String value = table.get(key);
        return value == null ? fallback : value;
    }

    /**
     * The value in the current language, else in the first listed one, else the key.
     */
    public String get(String key) {
        return get(tables[current], key, get(tables[0], key, key));
    }

    /**
     * A new command labelled "cmd.&lt;id&gt;"; ids 1 to 8 are also the MIDP command type.
     */
    public Command getCommand(int id) {
        // With MIDP's constants, id 2 gives a BACK command and id 7 an EXIT command; an id like 12
        // gives a SCREEN command labelled from "cmd.12".
        return new Command(get("cmd." + id), id >= 1 && id <= 8 ? id : Command.SCREEN, 1);
    }

    public void register(Refreshable r) {
        if (!listeners.contains(r)) listeners.addElement(r);
    }

    public Language currentLanguage() {
        return languages[current];
    }

    public Language getCountry() {
        Language country = new Language();
        // Code and name are both the value of "lang.country" in the current language.
        country.code = country.name = get("lang.country");
        return country;
    }

    /**
     * Makes l current, stores the choice and has every registered screen relabel itself.
     */
    public void setLanguage(Language l) {
        // An unlisted code changes nothing and refreshes no screen.
        if (!select(l.code)) return;
        AppConfig.getInstance().setProperty("language", l.code);
        // The screens are copied first, and each refresh that throws is logged so the rest still
        // run.
        Refreshable[] all = new Refreshable[listeners.size()];
        listeners.copyInto(all);
        for (int i = 0; i < all.length; i++) {
            try {
                all[i].refresh();
            } catch (Throwable t) {
                log.error("refresh", t);
            }
        }
    }

    public static StringItem createPlainItem(String text, boolean lineBreak) {
        StringItem item = new StringItem(null, text);
        if (lineBreak) item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        return item;
    }

    public static StringItem labelItem(String text) {
        StringItem item = new StringItem(null, text);
        item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        return item;
    }

    public static LinkItem createLinkItem(String text, boolean lineBreak) {
        LinkItem item = new LinkItem(text);
        if (lineBreak) item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        return item;
    }

    public static StringItem createNumberItem(String text, boolean lineBreak) {
        StringItem item = new StringItem(null, text, Item.HYPERLINK);
        if (lineBreak) item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        return item;
    }

    public static Spacer createSpacer() {
        // Half the default font's height, as a vertical gap.
        Spacer spacer = new Spacer(1, Font.getDefaultFont().getHeight() / 2);
        spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        return spacer;
    }

    public static Spacer getLineBreak() {
        Spacer spacer = new Spacer(1, 0);
        spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        return spacer;
    }
}
