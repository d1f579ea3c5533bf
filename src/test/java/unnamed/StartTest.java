package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 2: the real start with no gateway listening; and rules the jobs rest on. */
public class StartTest {
    @BeforeClass
    public static void up() throws Exception {
        App.boot(App.freePort(), App.freePort(), null);
    }

    @Test
    public void noGatewayEndsOnCannotConnect() throws Exception {
        App.until("cannot connect", () -> App.progressSays("LoS.com_err"));
    }

    @Test
    public void stringsFollowTheLanguageAndShowAMissingKeyAsItself() {
        Strings s = Strings.getInstance();
        s.setLanguage(s.languages[1]);
        try {
            assertEquals("Einstellungen", s.get("settings"));
            assertEquals("no.such.key", s.get("no.such.key"));
        } finally {
            s.setLanguage(s.languages[0]);
        }
        assertEquals(Command.BACK, s.getCommand(2).getCommandType());
        assertEquals(Command.SCREEN, s.getCommand(4503).getCommandType());
    }

    @Test
    public void aLowNoticeCannotDisplaceAHigherOneAndOnlyItsSourceWithdrawsIt() {
        ScreenManager sm = ScreenManager.getInstance();
        Object loading = new LoadingScreen(), status = new LoadingScreen();
        sm.showNotice(loading, "loading", -1);
        Notice low = new Notice((byte) 111, status, "status");
        low.priority = 1;
        sm.showNotice(low);
        assertSame(loading, sm.getCurrent());
        sm.dismiss(status);
        assertSame(loading, sm.getCurrent());
        sm.dismiss(loading);
        assertNull(sm.getCurrent());
    }

    @Test
    public void aStoredListShowsEveryoneOfflineButTheBlocked() throws Exception {
        Element list = Peer.el(74, 72, "me@im.example");
        list.add(Peer.el(78, 77, "a@im.example", 84, "A", 85, 36));
        list.add(Peer.el(78, 77, "b@im.example", 84, "B", 85, 40));
        new ContactListLoader().load(MsnService.getInstance(), list, true);
        Vector buddies = Notifier.getInstance().getByType((byte) 34);
        assertEquals(39, Notifier.getInstance().findBuddy("a@im.example").state);
        assertEquals(40, Notifier.getInstance().findBuddy("b@im.example").state);
        assertEquals(2, buddies.size());
        new ContactListLoader().load(MsnService.getInstance(), list, false);
        assertEquals(36, Notifier.getInstance().findBuddy("a@im.example").state);
    }

    @Test
    public void statusUpdateIgnoresTheSameText() {
        BlogResponse r = new BlogResponse();
        assertTrue(r.update(new TimestampedValue("x")));
        assertFalse(r.update(new TimestampedValue("x")));
        assertTrue(r.update(new TimestampedValue("y")));
        assertEquals("x", r.previous.name);
    }
}
