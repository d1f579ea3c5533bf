/*
 * Walks the settings list of an app signed in as sam, in name order: entry order, IM account
 * edits, language switch, help link and licence check. The last test is an account change that
 * ends the session. open resets the display and reaches settings from home each time. requests
 * collects the texts the emulator's Message reports, where opened links appear.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import gateway.GatewayStub;

/** The settings list and its entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static GatewayStub gw = new GatewayStub(0, 0);
    static SettingsScreen settings;
    static Vector requests = new Vector();

    @BeforeClass
    public static void up() throws Exception {
        gw.start();
        // Only a gateway user is registered, so sam has no IM contacts.
        new Peer(gw.getPort()).register("sam").close();
        App.boot(gw.getPort(), App.freePort(), App.profile("sam", "pw", "sam@im.example"));
        App.until("signed in", () -> App.screen() instanceof HomeScreen && MsnService.getInstance().signedIn);
        Message.addListener((level, title, text, t) -> requests.addElement(text));
    }

    static String get(String key) {
        return Strings.getInstance().get(key);
    }

    static void open(String entry) throws Exception {
        // Resets the display first, so open works whatever screen an earlier test left behind.
        ScreenManager.getInstance().show(null, null);
        App.cmd(HomeScreen.getInstance(), "settings");
        settings = SettingsScreen.getInstance();
        App.until("settings", () -> App.shown() == settings);
        if (entry != null) App.select(settings, get(entry));
    }

    static boolean alert(String key) {
        return App.shown() instanceof Alert && get(key).equals(((Alert) App.shown()).getString());
    }

    @Test
    public void a_entriesSortedByPriority() throws Exception {
        open(null);
        // The four entries must appear in exactly this order and no others.
        String[] order = { "msn.account_name", "LS.title", "HelpF.title", "Lic.title" };
        assertEquals(order.length, settings.size());
        for (int i = 0; i < order.length; i++) assertEquals(get(order[i]), settings.getString(i));
    }

    @Test
    public void b_imAccountBlankKeepsChangedSignsInAgain() throws Exception {
        open("msn.account_name");
        // Blank user name and password keep the stored IM account; only the alias changes, and it
        // lands in the top-level userName.
        App.type("AF.user_name", "");
        App.type("AF.password", "");
        App.type("AF.alias", "Sam");
        App.cmd("cmd.4503");
        App.until("back in settings", () -> App.shown() == settings);
        assertEquals("the alias", "Sam", Accounts.getInstance().account.userName);
        Account msn = Accounts.getInstance().account.getAccount("msn");
        assertEquals("sam@im.example", msn.userName);
        assertEquals("secret", msn.password);
        MsnService.getInstance().startLogin(); // as a retry does: the stored list is cached
        assertNotNull(App.field(MsnService.getInstance(), "storedContactList"));
        open("msn.account_name");
        // Changing the password and confirming with yes must drop the cached contact list.
        App.type("AF.password", "pw2");
        App.cmd("cmd.4503");
        App.cmd("yes");
        assertNull("the cached list outlived the edit", App.field(MsnService.getInstance(), "storedContactList"));
        open("msn.account_name");
        // A new user name asks whether to sign in now; yes must sign in under that name.
        App.type("AF.user_name", "sam2@im.example");
        App.cmd("cmd.4503");
        App.until("sign in now?", () -> alert("GIM.sign_in_3"));
        App.cmd("yes");
        App.until("signed in as the new user", () -> "sam2@im.example".equals(App.field(MsnService.getInstance(), "lastSignInName")) && MsnService.getInstance().signedIn);
    }

    @Test
    public void c_languageSwitchRelabelsAndIsStored() throws Exception {
        open("LS.title");
        // Picking the language already in use goes straight back to settings.
        App.select(LanguageList.getInstance(), "English");
        App.until("back unchanged", () -> App.shown() == settings);
        App.select(settings, get("LS.title"));
        String changing = get("LS.chg_lang");
        App.select(LanguageList.getInstance(), "Deutsch");
        // The changing-language alert is read from ScreenManager's alert field, not from the shown
        // screen.
        assertEquals(changing, ((Alert) App.field(ScreenManager.getInstance(), "alert")).getString());
        App.until("relabelled", () -> App.shown() == settings && "Einstellungen".equals(settings.getTitle()));
        assertNotNull(App.find(HomeScreen.getInstance(), "Kontakte verwalten"));
        PropertyTable stored = new PropertyTable();
        stored.loadRecord("local_prop");
        // The chosen language must also be written to the local_prop record.
        assertEquals("de", stored.get("language"));
    }

    @Test
    public void d_helpOpensTheOnlineHelpForTheLanguage() throws Exception {
        open("HelpF.title");
        App.cmd("HelpF.goto");
        // The link carries lang=de because c_ switched to German, so this test depends on c_
        // running first.
        App.until("help page requested", () -> requests.toString().contains("http://www.app-support.example/help?lang=de"));
    }

    @Test
    public void e_licenceCodeIsCheckedAndRefused() throws Exception {
        open("Lic.title");
        // An empty code leads to an error screen, and cmd.2 there returns to the code form.
        App.type("Lic.code", "");
        App.cmd("cmd.4503");
        App.until("error screen", () -> App.screen() instanceof InfoScreen);
        App.cmd("cmd.2");
        App.type("Lic.code", "XYZ-1");
        // Leaving with a typed code asks whether to save; no returns to settings without saving.
        App.cmd("cmd.2");
        App.until("save?", () -> alert("save_q"));
        App.cmd("no");
        App.until("back in settings", () -> App.shown() == settings);
        App.select(settings, get("Lic.title"));
        App.type("Lic.code", "XYZ-1");
        // Submitting the code must show the incorrect-code progress text and leave the licence
        // invalid.
        App.cmd("cmd.4503");
        App.until("refused", () -> App.progressSays("Lic.incorrect"));
        assertFalse(Accounts.getInstance().account.license.valid);
    }

    @Test
    public void f_newImAccountNotUsedNowEndsTheSession() throws Exception {
        open("msn.account_name");
        // Declining to sign in with the changed account must destroy the MIDlet, checked through
        // its private destroyed field.
        App.type("AF.password", "other");
        App.cmd("cmd.4503");
        App.until("sign in now?", () -> alert("GIM.sign_in_3"));
        App.cmd("no");
        assertEquals(Boolean.TRUE, App.field(SessionManager.getInstance(), MIDlet.class, "destroyed"));
    }
}
