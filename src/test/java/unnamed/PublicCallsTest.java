/*
 * Calls the app's classes directly after one sign-in as val, with uma as the only contact. The
 * calls cover the wire codec, profile and config storage, text helpers, the text-to-items
 * converter, animations, a repeating task, and the IM service's licence and contact calls. All
 * tests share the booted app, and those that swap a singleton by reflection put the original back
 * in a finally block.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayStub;

/** The public calls, as a caller makes them. */
public class PublicCallsTest {
    static final String VAL = "val@im.example", UMA = "uma@im.example";
    static GatewayStub gw = new GatewayStub(0, 0);
    static Peer uma;

    @BeforeClass
    public static void up() throws Exception {
        gw.start();
        Peer.contacts(gw, "val", VAL, UMA);
        uma = new Peer(gw.getPort()).login("uma", UMA);
        App.boot(gw.getPort(), App.freePort(), App.profile("val", "pw", VAL));
        // Waits for the service's signedIn flag as well, since the licence and contact test needs
        // a live session.
        App.until("signed in", () -> App.screen() instanceof HomeScreen && MsnService.getInstance().signedIn);
    }

    /**
     * write and parse run the codec through byte arrays, with no socket involved.
     */
    static byte[] write(Document d) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DocumentCodec().write(d, out);
        return out.toByteArray();
    }

    static Element parse(byte[] b) throws Exception {
        return new DocumentCodec().parse(new ByteArrayInputStream(b)).getRoot();
    }

    @Test
    public void codecRoundTripAndItsErrors() throws Exception {
        Document d = new Document();
        // One root holds a value of each kind el supports, including a non-ASCII string, plus a
        // nested element under id 8 that comes back through getList.
        Element r = Peer.el(7, 1, "grüße", 2, 5, 3, 6L, 4, new byte[] { 1, 2 });
        d.setRoot(r);
        r.add(Peer.el(8, 9, "x"));
        Element back = parse(write(d));
        assertEquals("grüße", back.getChild((short) 1).getString());
        assertEquals(5, back.getChild((short) 2).getInt());
        assertEquals(6L, back.getChild((short) 3).getLong());
        assertArrayEquals(new byte[] { 1, 2 }, ((Attribute) back.getChild((short) 4)).getBytes());
        assertEquals("x", ((Element) back.getList((short) 8).get(0)).getChild((short) 9).getString());
        byte[] wrongVersion = write(d);
        // Setting byte 0 to 3 must make parse throw MessageException, as must the hand-built
        // badLength bytes.
        wrongVersion[0] = 3;
        byte[] badLength = { 2, 90, 0, 7, 0, 0, 0, 7, 87, 0, 1, 0, 0, 0x27, 0x0F };
        for (byte[] bad : new byte[][] { wrongVersion, badLength }) {
            try {
                parse(bad);
                fail("parsed " + bad[0]);
            } catch (MessageException expected) {
            }
        }
        byte[] whole = write(d);
        try {
            // Cutting the last two bytes must end in EOFException, not in a partly filled
            // document.
            parse(Arrays.copyOf(whole, whole.length - 2));
            fail("parsed a truncated document"); // not as a partial one
        } catch (EOFException expected) {
        }
        try {
            // Typed getters check the stored kind, so reading the string attribute as an int
            // throws.
            back.getChild((short) 1).getInt();
            fail("a string read as int");
        } catch (MessageException expected) {
        }
    }

    @Test
    public void profileRoundTripStatusAndRestart() throws Exception {
        UserProfile a = App.profile("gip1", "pw1", "me@im.example");
        a.license = new LicenseInfo(false, "LIC-9");
        a.putAttribute("k", "v");
        // buildFullPacket followed by parse must keep the account passwords, the IM user name, the
        // login flag, the licence validity and code, and free attributes.
        UserProfile b = UserProfile.parse(a.buildFullPacket());
        assertEquals("pw1", b.getAccount("gip").password);
        assertEquals("me@im.example", b.getAccount("msn").userName);
        assertTrue(b.loggedIn && !b.license.valid);
        assertEquals("LIC-9", b.license.code);
        assertEquals("v", b.getAttribute("k"));
        Element profile = a.buildProfilePacket().getRoot();
        // The profile packet lists, under 8905, an entry whose 8916 child holds the language, en
        // here.
        assertEquals("en", ((Element) profile.getList((short) 8905).get(0)).getChild((short) 8916).getString());
        // saveStatus is static; loadStatus returns the saved text while the profile is logged in
        // and an empty text once loggedIn is false.
        UserProfile.saveStatus(new TimestampedValue("Hi"));
        assertEquals("Hi", b.loadStatus().text);
        b.loggedIn = false;
        assertEquals("", b.loadStatus().text);
        Accounts live = Accounts.getInstance();
        // Saves the live accounts, then clears the singleton so getInstance must load them back
        // from storage. The live instance is restored in finally so the other tests keep it.
        live.save();
        Field single = Accounts.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        try {
            assertEquals(VAL, Accounts.getInstance().account.getAccount("msn").userName);
        } finally {
            single.set(null, live);
        }
    }

    @Test
    public void configDefaultsStoredValuesAndSplitting() throws Exception {
        AppConfig c = App.config();
        // client_id defaults to midp-im-1.0; setProperty must also write the value to the
        // local_prop record, read back here through a fresh table.
        assertEquals("midp-im-1.0", c.getProperty("client_id"));
        c.setProperty("client_id", "mine");
        PropertyTable stored = new PropertyTable();
        stored.loadRecord("local_prop");
        assertEquals("mine", stored.get("client_id"));
        assertEquals("mine", c.getProperty("client_id"));
        // splitValue drops empty pieces, so "a,,b" gives {a, b}. Empty or null input gives one
        // null element, and a lone separator comes back as itself.
        assertArrayEquals(new String[] { "a", "b" }, c.splitValue("a,,b", ","));
        assertArrayEquals(new String[] { null }, c.splitValue("", ","));
        assertArrayEquals(new String[] { null }, c.splitValue(null, ","));
        assertArrayEquals(new String[] { "," }, c.splitValue(",", ","));
    }

    @Test
    public void textHelpersLabelsLogAndCipher() throws Exception {
        // formatName turns the local part of a mail address into capitalised words split at the
        // underscore; without @ only the first letter is raised.
        assertEquals("Ann Lee", TextUtils.formatName("ann_lee@mail.com"));
        assertEquals("Ann_lee", TextUtils.formatName("ann_lee"));
        assertTrue(TextUtils.isValidEmail("a@b.co") && TextUtils.isValidEmail("a@mail.b.co.uk"));
        // The four bad addresses have no dot after @, an empty local part, a trailing dot, and a
        // dot right after @.
        for (String bad : new String[] { "a@b", "@b.co", "a@b.co.", "a@.bc" }) assertFalse(bad, TextUtils.isValidEmail(bad));
        assertEquals(Strings.getInstance().get("away"), StatusText.textFor((byte) 38));
        assertEquals(Strings.getInstance().get("online"), StatusText.textFor((byte) 40));
        ChangeLog log = new ChangeLog();
        TimestampedValue first = new TimestampedValue("a");
        log.addEntry(first);
        log.addEntry(new TimestampedValue("b"));
        assertEquals(first.timestamp, log.latestTimestamp);
        // encrypt must XOR each character of the text with the key character at the same position.
        assertArrayEquals(new byte[] { 'k' ^ 'a', '3' ^ 'b' }, CipherKey.getInstance().encrypt("ab"));
        Field single = CipherKey.class.getDeclaredField("instance");
        single.setAccessible(true);
        Object key = single.get(null);
        // With the singleton cleared, getInstance must throw SecurityException rather than create
        // a key; the original is restored in finally.
        single.set(null, null);
        try {
            CipherKey.getInstance();
            fail("no key");
        } catch (SecurityException expected) {
        } finally {
            single.set(null, key);
        }
    }

    @Test
    public void textWithLinksNumbersAndEmoticonsBecomesItems() throws Exception {
        Form f = new Form("t");
        // A single call must split the text into a link item, a number item and an emoticon image.
        FormTextConverter.getInstance().appendText("see www.example.com or 0123456789 :-)", f, 0, null);
        boolean link = false, number = false, image = false;
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            // Item keeps its commands in a private Vector read by reflection; the first command's
            // label shows which action the item offers.
            Vector c = (Vector) App.field(item, Item.class, "commands");
            String open = c.isEmpty() ? "" : ((Command) c.elementAt(0)).getLabel();
            link |= item instanceof LinkItem && open.equals(Strings.getInstance().get("IC.open") + " www.example.com");
            // The number item is told apart by not being a LinkItem while still carrying a use
            // command.
            number |= !(item instanceof LinkItem) && open.equals(Strings.getInstance().get("IC.use") + " 0123456789");
            image |= item instanceof ImageItem;
        }
        assertTrue(link && number && image);
        Form plain = new Form("p");
        // Text with nothing to convert stays one StringItem holding the whole text.
        FormTextConverter.getInstance().appendText("just words", plain, 0, null);
        assertEquals(1, plain.size());
        assertEquals("just words", ((StringItem) plain.get(0)).getText());
    }

    @Test
    public void animationsLoadAndFollowTheLanguage() throws Exception {
        Vector all = SoundLibrary.getInstance().getAnimations();
        assertEquals(1, all.size());
        Animation a = (Animation) all.elementAt(0);
        assertEquals("/sounds/nudge.wav", a.defaultSound);
        assertEquals("/img/a1_0.png", a.getFrame(Integer.valueOf(0)).imagePath);
        assertEquals(300, a.getFrame(Integer.valueOf(1)).delay);
        Strings s = Strings.getInstance();
        // label follows the current language: languages[1] gives Winken, and switching back to
        // languages[0] in finally must restore Wave.
        s.setLanguage(s.languages[1]);
        try {
            assertEquals("Winken", a.label);
        } finally {
            s.setLanguage(s.languages[0]);
        }
        assertEquals("Wave", a.label);
    }

    @Test
    public void delayedTaskRepeatsUntilCancelled() throws Exception {
        int[] runs = { 0 };
        // The task receives its own runner and cancels it on the third run.
        new DelayedTaskRunner(r -> {
            if (++runs[0] == 3) r.cancel();
        }).scheduleAfter(200);
        App.until("three runs", () -> runs[0] == 3);
        // Waits 1.5 s more to show that no fourth run follows the cancel.
        Thread.sleep(1500);
        assertEquals(3, runs[0]);
    }

    @Test
    public void licenceWithOptionsContactRequestRemoveAndDelivery() throws Exception {
        LicenseResponse[] got = new LicenseResponse[1];
        // got[0] is filled by the callback, and the test polls it for the answer.
        LoginController.getInstance().sendLicenseKeyWithOptions(r -> got[0] = r, Accounts.getInstance().account, true);
        App.until("licence answer", () -> got[0] != null);
        assertEquals(14, got[0].status);
        MsnService msn = MsnService.getInstance();
        Buddy buddy = Notifier.getInstance().findBuddy(UMA);
        // The chat is created directly for uma; a contact request on it must reach uma as root 98
        // naming val under 77.
        ChatScreen chat = ChatManager.getInstance().createChat(msn, Accounts.getInstance().account, buddy);
        msn.sendContactRequest(chat);
        assertEquals(VAL, uma.expect(69, 98).getChild((short) 77).getString());
        ContactMessage m = new ContactMessage();
        m.buddy = buddy;
        m.text = "yo";
        // onMessageReceived appends "address: text" as the chat's last item.
        msn.onMessageReceived(m);
        assertEquals(UMA + ": yo", ((StringItem) chat.get(chat.size() - 1)).getText());
        msn.sendContactRemove(chat);
        // uma is val's only contact, so removing uma must leave val's list at the gateway empty.
        App.until("removed", () -> gw.contactsOf(VAL).isEmpty());
    }
}
