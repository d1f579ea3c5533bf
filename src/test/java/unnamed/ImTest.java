/*
 * Drives the IM client end to end against a local gateway. Setup gives gus the contact hal at the
 * gateway and signs hal in as a Peer. It then boots the app as gus. Tests run in name order and
 * build on each other: a_ stores the home screen in home for all later tests, and c_ leaves hal's
 * chat shown for d_. Each step sends frames from hal or the gateway, or issues app commands, then
 * polls the screens through App.until until the expected screen, row or line appears.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.GatewayStub;

/** The IM service, with peers signed in to the stand-in as the other parties. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImTest {
    static final String GUS = "gus@im.example", HAL = "hal@im.example";
    /**
     * Shared by every test; hal is set in up, while home stays null until a_ has run.
     */
    static GatewayStub gw = new GatewayStub(0, 0);
    static Peer hal;
    static HomeScreen home;

    @BeforeClass
    public static void up() throws Exception {
        // The contact must exist at the gateway before hal signs in and before the app boots, so
        // gus's first sign-in already lists hal.
        gw.start();
        Peer.contacts(gw, "gus", GUS, HAL);
        hal = new Peer(gw.getPort()).login("hal", HAL);
        App.boot(gw.getPort(), App.freePort(), App.profile("gus", "pw", GUS));
    }

    static boolean row(String text) {
        return App.rows(home, HAL + " - " + text);
    }

    static boolean says(Form f, String text) {
        // Checks every item, but only a StringItem whose whole text equals the given one counts;
        // partial matches and other item types do not.
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof StringItem && text.equals(((StringItem) f.get(i)).getText())) return true;
        }
        return false;
    }

    /** Back on the chat; again if a line still on its way brought the chat up once more. */
    static boolean backFromChat() {
        try {
            // Sends cmd.2 only while the chat is the shown screen, so a repeat call after home is
            // shown changes nothing; App.until calls this again until home shows.
            if (App.shown() == chat()) App.cmd(chat(), "cmd.2");
        } catch (Exception e) {
            // Rewrapped because a BooleanSupplier cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        return App.shown() == home;
    }

    static ChatScreen chat() {
        // Looks hal up again on every call, so it returns the chat current at that moment and not
        // one kept from earlier.
        return ChatManager.getInstance().findChat(Notifier.getInstance().findBuddy(HAL));
    }

    @Test
    public void a_signInAtLoginShowsAndStoresTheList() throws Exception {
        // Waits for the home screen instance and a row with hal, then keeps that instance in home
        // for all later tests.
        App.until("home with hal", () -> App.screen() instanceof HomeScreen && App.rows(HomeScreen.getInstance(), HAL));
        home = HomeScreen.getInstance();
        // The stored contact list record keeps the own address under child 72 of its root.
        assertEquals(GUS, ContactStorage.load("gim_c_list").getRoot().getChild((short) 72).getString());
    }

    @Test
    public void b_presenceIsBatchedThenEachChangeShows() throws Exception {
        // hal's first presence frame must first put the loading-contacts text in the home ticker,
        // with changes batched, and only then show hal away with the text lunch.
        hal.send(69, Peer.el(89, 85, 38, 83, "lunch"));
        String loading = Strings.getInstance().get("GIM.loading_contacts");
        App.until("loading notice", () -> home.getTicker() != null && loading.equals(home.getTicker().getString()));
        App.until("hal away", () -> row(Strings.getInstance().get("away") + ": lunch"));
        hal.send(71, Peer.el(39, 37, HAL, 36, "back"));
        App.until("status notice", () -> home.getTicker() != null && home.getTicker().getString().endsWith(HAL + " - back"));
        App.until("row updated", () -> row(Strings.getInstance().get("away") + ": back"));
    }

    @Test
    public void c_chatSendsAndReceivesAndWakesAnOfflineSender() throws Exception {
        // Item 0 of the chat form is the text entry that the send command reads.
        App.select(home, HAL);
        App.until("chat", () -> App.screen() instanceof ChatScreen);
        ((TextField) chat().get(0)).setString("hi hal");
        App.cmd("GIM.send");
        // hal must receive a root 92 frame whose child 93 holds the typed text.
        assertEquals("hi hal", hal.expect(69, 92).getChild((short) 93).getString());
        hal.send(69, Peer.el(92, 77, GUS, 93, "hey"));
        App.until("message shown", () -> says(chat(), HAL + ": hey"));
        // A root 89 frame with attribute 85 set to 39 puts hal's row to offline; a message from
        // hal must still reach the open chat.
        hal.send(69, Peer.el(89, 85, 39));
        App.until("hal offline", () -> row(Strings.getInstance().get("offline")));
        hal.send(69, Peer.el(92, 77, GUS, 93, "psst"));
        App.until("message shown", () -> says(chat(), HAL + ": psst"));
        // The incoming message must have moved hal's state field to 36.
        assertEquals(36, Notifier.getInstance().findBuddy(HAL).state);
        for (int i = 0; i < 3; i++) { // after two quick messages Back still goes home
            App.until("home", ImTest::backFromChat);
            // i runs from 0 to 2, giving lines two0, two1 and two2, so each round waits for a line
            // not seen before.
            String last = "two" + i;
            App.holdEventThread("both lines", () -> says(chat(), HAL + ": " + last)); // the display switches after both
            hal.send(69, Peer.el(92, 77, GUS, 93, "one"));
            hal.send(69, Peer.el(92, 77, GUS, 93, last));
            // The chat must be shown again with the last line, so the next round's backFromChat
            // starts from the chat.
            App.until("chat with both", () -> App.shown() == chat() && says(chat(), HAL + ": " + last));
        }
    }

    @Test
    public void d_nudgeBothWays() throws Exception {
        // Relies on c_ leaving hal's chat shown; the sent-nudge text is added to the form before
        // cmd returns, so there is no wait.
        App.cmd("GIM.nudge");
        assertTrue(says(chat(), Strings.getInstance().get("GIM.sent_nudge")));
        // hal must get a root 91 frame; a root 91 frame back from hal that names gus must then
        // show as hal's nudge line.
        hal.expect(69, 91);
        hal.send(69, Peer.el(91, 77, GUS));
        App.until("nudge shown", () -> says(chat(), HAL + ": " + Strings.getInstance().get("GIM.nudge")));
    }

    static boolean addedMeAlert() {
        return App.shown() instanceof Alert && Strings.getInstance().get("AddedMe.title").equals(((Alert) App.shown()).getTitle());
    }

    static Peer addedBy(String who, String answer) throws Exception {
        Peer p = new Peer(gw.getPort()).login(who, who + "@im.example");
        p.send(69, Peer.el(99, 77, GUS));
        App.until("added-me alert", ImTest::addedMeAlert);
        App.cmd(answer);
        return p;
    }

    @Test
    public void e_addedMeNoLeavesThemOffAndUnblockedYesAddsWithoutAskingBack() throws Exception {
        // jay is answered no and ivy yes; only ivy may end up in gus's list, and jay must be
        // neither listed nor blocked.
        addedBy("jay", "no");
        Peer ivy = addedBy("ivy", "yes");
        App.until("ivy added", () -> gw.contactsOf(GUS).contains("ivy@im.example"));
        assertFalse(gw.contactsOf(GUS).contains("jay@im.example") || gw.isBlocked(GUS, "jay@im.example"));
        // Waits a second so that any further added-me alert has time to show before the check that
        // none is shown.
        Thread.sleep(1000);
        assertFalse(addedMeAlert());
        // Each entry of received is {type, root}; none of ivy's may have root 98, the root uma
        // receives a contact request with in PublicCallsTest, so a yes adds ivy without asking
        // back.
        for (Object f : ivy.received) assertNotEquals(98, ((Element) ((Object[]) f)[1]).getType());
    }

    static AccountEditScreen imAccount() throws Exception {
        // Opens settings from home, then selects the IM account entry, and returns the edit screen
        // once it is current.
        App.cmd(home, "settings");
        App.until("settings", () -> App.screen() instanceof SettingsScreen);
        App.select(SettingsScreen.getInstance(), Strings.getInstance().get("msn.account_name"));
        App.until("IM account", () -> App.screen() instanceof AccountEditScreen);
        return (AccountEditScreen) App.screen();
    }

    @Test
    public void f_signedInElsewhereThenAgainHereGetsTheOwnStatus() throws Exception {
        ScreenManager.getInstance().show(null, null);
        // A second connection signs gus's IM account in, using the same frame shape that
        // Peer.login uses; the app must drop to signed out with hal shown offline.
        Peer other = new Peer(gw.getPort());
        other.send(69, Peer.el(70, 73, Peer.enc("secret"), 72, GUS, 71, "msn"));
        App.until("buddies offline", () -> !MsnService.getInstance().signedIn && row(Strings.getInstance().get("offline")));
        // That other session sets an own status text, which the app must take over when it signs
        // in here again.
        other.send(69, Peer.el(89, 83, "from phone 2"));
        imAccount();
        App.cmd("sign_in");
        // The text must reach the current blog entry, the config key cus, and after Blog.my_title
        // the blog screen's first field.
        App.until("own status from the gateway", () -> "from phone 2".equals(Accounts.getInstance().account.blogs.current.text));
        assertTrue(MsnService.getInstance().signedIn);
        assertEquals("from phone 2", App.config().getProperty("cus"));
        ScreenManager.getInstance().show(null, null);
        App.cmd(home, "Blog.my_title");
        App.until("shown in my blog", () -> "from phone 2".equals(((TextField) BlogScreen.getInstance().get(0)).getString()));
    }

    @Test
    public void g_gatewayEndsTheImSessionAndARetryIsScheduled() throws Exception {
        gw.endImSession(GUS);
        App.until("signed out", () -> !MsnService.getInstance().signedIn && row(Strings.getInstance().get("offline")));
        // A root 75 document with attribute 87 set to 111 is handed straight to onNewData, not
        // sent over the socket; the service must then sign in again by itself.
        Document retry = new Document();
        retry.setRoot(Peer.el(75, 87, 111));
        MsnService.getInstance().onNewData(new DataEvent(retry));
        App.until("signed in again", () -> MsnService.getInstance().signedIn);
    }

    @Test
    public void h_wrongImDataLeadsToSettingsWhoseSignInRetries() throws Exception {
        ScreenManager.getInstance().show(null, null);
        imAccount();
        // An unknown IM user name is saved and confirmed, so the gateway refuses the sign-in.
        App.type("AF.user_name", "nobody");
        App.cmd("cmd.4503");
        App.cmd("yes");
        // The refusal must show settings with a wrong-data entry, delete the stored contact list
        // and leave home with no rows.
        App.until("error entry", () -> App.screen() instanceof SettingsScreen && App.rows(SettingsScreen.getInstance(), Strings.getInstance().get("GIM.wrong_data")));
        assertNull(ContactStorage.load("gim_c_list"));
        assertEquals(0, home.size());
        App.until("settings on show", () -> App.shown() instanceof SettingsScreen);
        // lastSignInName is cleared by reflection, so the wait below can see the retry set it
        // again.
        java.lang.reflect.Field last = MsnService.class.getDeclaredField("lastSignInName");
        last.setAccessible(true);
        last.set(MsnService.getInstance(), null);
        // The login command must start a new sign-in attempt, which the gateway refuses again with
        // settings shown.
        App.cmd("LSL.login");
        App.until("signing in again", () -> App.field(MsnService.getInstance(), "lastSignInName") != null);
        App.until("refused again", () -> App.shown() instanceof SettingsScreen);
    }

    @Test
    public void i_screensTakeNoticesOnTheEventThread() throws Exception { // else the host dies on commands changed mid-show
        CountDownLatch checked = new CountDownLatch(1);
        BooleanSupplier shown = () -> home.getTicker() != null && "later".equals(home.getTicker().getString());
        // Blocks the event thread until checked reaches zero, so anything showNotice queued there
        // cannot run yet.
        App.holdEventThread("the check", () -> checked.getCount() == 0);
        ScreenManager.getInstance().showNotice(home, "later", 0);
        // Read while the event thread is blocked: if the ticker already says later, showNotice
        // changed home from this thread.
        boolean early = shown.getAsBoolean();
        // Releases the event thread only after the read, so the queued change can now run.
        checked.countDown();
        assertFalse("home took the notice off the event thread", early);
        App.until("notice shown", shown);
        ScreenManager.getInstance().dismiss(home);
    }
}
