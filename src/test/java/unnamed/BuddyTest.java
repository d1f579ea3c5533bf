/*
 * End-to-end tests of buddy management in both buddy-menu modes, booted as kim against a
 * GatewayStub with lee logged in as a live peer. Tests run in name order on shared state: b blocks
 * lee, c unblocks him, d removes MO and e renames lee. Each checks the stub's server-side record
 * as well as the app's screens and, where relevant, the stored contact list.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.GatewayStub;

/** Buddy management from the home screen's buddy menu, both modes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuddyTest {
    static final String KIM = "kim@im.example", LEE = "lee@im.example", MO = "mo@im.example";
    static GatewayStub gw = new GatewayStub(0, 0);
    static Peer lee;
    static HomeScreen home;

    @BeforeClass
    public static void up() throws Exception {
        gw.start();
        Peer.contacts(gw, "kim", KIM, LEE, MO);
        lee = new Peer(gw.getPort()).login("lee", LEE);
        App.boot(gw.getPort(), App.freePort(), App.profile("kim", "pw", KIM));
        App.until("home", () -> App.screen() instanceof HomeScreen && App.rows(HomeScreen.getInstance(), MO));
        home = HomeScreen.getInstance();
    }

    /**
     * Opens the general buddy menu, getInstance(false), from home and picks the row starting with
     * the entry's translated text.
     */
    static void menu(String entry) throws Exception {
        ScreenManager.getInstance().show(null, null);
        App.cmd(home, "handle_buddies");
        App.until("buddy menu", () -> App.shown() == BuddyMenu.getInstance(false));
        App.select(BuddyMenu.getInstance(false), Strings.getInstance().get(entry));
    }

    /**
     * Waits until the contact list on show contains buddy, then selects that row.
     */
    static void pick(String buddy) throws Exception {
        App.until("contact list", () -> App.shown() instanceof ContactListScreen && App.rows((ContactListScreen) App.shown(), buddy));
        App.select((ContactListScreen) App.shown(), buddy);
    }

    /**
     * Waits for a BuddyAlert whose text ends with text, then answers with the given command key.
     */
    static void confirm(String text, String answer) throws Exception {
        App.until("question", () -> App.shown() instanceof BuddyAlert && ((Alert) App.shown()).getString().endsWith(text));
        App.cmd(answer);
    }

    @Test
    public void a_addBuddyByAddress() throws Exception {
        menu("AddB.title");
        // An invalid address must produce an InfoScreen; after cmd.2 the form is shown again for a
        // valid retry.
        App.type("EVB.buddy_id", "nope");
        App.cmd("cmd.4503");
        App.until("error shown", () -> App.screen() instanceof InfoScreen);
        App.cmd("cmd.2");
        App.type("EVB.buddy_id", "nia@im.example");
        App.cmd("cmd.4503");
        App.until("nia on the list", () -> App.rows(home, "nia@im.example"));
        assertTrue(gw.contactsOf(KIM).contains("nia@im.example"));
    }

    @Test
    public void b_blockFromTheSelectedBuddysMenu() throws Exception {
        ScreenManager.getInstance().show(null, null);
        App.until("home", () -> App.shown() == home);
        // The test relies on row 0 being lee; the selected-buddy menu is getInstance(true).
        home.setSelectedIndex(0, true);
        App.cmd(home, "handle_buddy");
        App.until("menu for lee", () -> App.shown() == BuddyMenu.getInstance(true));
        App.select(BuddyMenu.getInstance(true), Strings.getInstance().get("CoBuL.block_title"));
        confirm(LEE + " (" + LEE + ")?", "yes");
        App.until("blocked", () -> gw.isBlocked(KIM, LEE));
        assertEquals(40, Notifier.getInstance().findBuddy(LEE).state);
        // A message from the blocked lee must open no chat; the sleep gives it time to arrive.
        lee.send(69, Peer.el(92, 77, KIM, 93, "let me in"));
        Thread.sleep(1000);
        assertNull(ChatManager.getInstance().findChat(Notifier.getInstance().findBuddy(LEE)));
    }

    @Test
    public void c_unblockListsOnlyBlockedBuddies() throws Exception {
        menu("CoBuL.unblock_title");
        App.until("blocked ones", () -> App.shown() instanceof ContactListScreen && App.rows((ContactListScreen) App.shown(), LEE));
        // MO was never blocked, so it must not appear among the blocked buddies.
        assertFalse(App.rows((ContactListScreen) App.shown(), MO));
        App.select((ContactListScreen) App.shown(), LEE);
        // Answering no must lead back to the list, so lee can be picked again and confirmed.
        confirm(LEE + ")?", "no");
        pick(LEE);
        confirm(LEE + ")?", "yes");
        App.until("unblocked", () -> !gw.isBlocked(KIM, LEE));
        assertEquals(39, Notifier.getInstance().findBuddy(LEE).state);
        lee.send(69, Peer.el(92, 77, KIM, 93, "thanks"));
        // Once unblocked, lee's message must bring his chat on screen showing the text.
        App.until("lee's chat on screen", () -> App.shown() == ChatManager.getInstance().findChat(Notifier.getInstance().findBuddy(LEE)) && ImTest.says((ChatScreen) App.shown(), LEE + ": thanks"));
    }

    @Test
    public void d_removeTakesTheBuddyOffHomeAndTheStoredListUnblocked() throws Exception {
        menu("CoBuL.remove_title");
        pick(MO);
        confirm(MO + ")?", "yes");
        App.until("back", () -> App.shown() == BuddyMenu.getInstance(false));
        App.until("off home", () -> !gw.contactsOf(KIM).contains(MO) && !App.rows(home, MO));
        assertFalse(gw.isBlocked(KIM, MO));
        // The persisted contact list under gim_c_list must no longer mention MO.
        assertFalse(ContactStorage.load("gim_c_list").toString().contains(MO));
    }

    static EditBuddyScreen edit(String buddy) throws Exception {
        menu("CoBuL.edit_title");
        pick(buddy);
        App.until("editor", () -> App.shown() instanceof EditBuddyScreen);
        return (EditBuddyScreen) App.shown();
    }

    @Test
    public void e_editDisplayName() throws Exception {
        edit(LEE);
        // Saving an empty display name returns to the list and sends no rename to the stub.
        App.type("EVB.disp_name", "");
        App.cmd("cmd.4503");
        App.until("left unchanged", () -> App.shown() instanceof ContactListScreen);
        assertNull(gw.nameOf(KIM, LEE));
        edit(LEE);
        App.type("EVB.disp_name", "Lee L");
        // cmd.2 with an edited name asks whether to save; answering no must leave the name unset.
        App.cmd("cmd.2");
        App.until("save?", () -> App.shown() instanceof Alert);
        App.cmd("no");
        assertNull(gw.nameOf(KIM, LEE));
        edit(LEE);
        App.type("EVB.disp_name", "Lee L");
        App.cmd("cmd.2");
        App.until("save?", () -> App.shown() instanceof Alert);
        CountDownLatch pressed = new CountDownLatch(1); // a busy display still ends on the alert, then the menu
        // Blocks the event thread until the latch drops, so yes is handled while serially queued
        // display work is held back.
        App.holdEventThread("yes pressed", () -> pressed.getCount() == 0);
        App.cmd("yes");
        pressed.countDown();
        App.until("saving alert", () -> App.shown() instanceof Alert && Strings.getInstance().get("EVB.updating").equals(((Alert) App.shown()).getString()));
        App.until("back at the menu", () -> App.shown() == BuddyMenu.getInstance(false));
        App.until("renamed", () -> "Lee L".equals(gw.nameOf(KIM, LEE)));
        assertEquals("Lee L", Notifier.getInstance().findBuddy(LEE).displayName);
        // Checks the stored copy: some element 78 whose child 77 is lee must carry child 84 equal
        // to Lee L.
        ElementList stored = ContactStorage.load("gim_c_list").getRoot().getList((short) 78);
        boolean found = false;
        for (int i = 0; i < stored.size(); i++) {
            Element c = (Element) stored.get(i);
            found |= LEE.equals(c.getChild((short) 77).getString()) && "Lee L".equals(c.getChild((short) 84).getString());
        }
        assertTrue(found);
    }
}
