/*
 * End-to-end tests of the blog screens against a GatewayStub: the app boots as pia, saves its own
 * status and lists quin's posts. Before boot, quin posts eleven entries spread over two days.
 * Tests run in name order and share the booted app, the home screen and quin's session, so each
 * test starts from the state the earlier ones left.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.GatewayStub;

/** The own status text and the posts of a buddy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlogTest {
    static final String PIA = "pia@im.example", QUIN = "quin@im.example", RAE = "rae@im.example";
    static final long DAY = 24 * 3600 * 1000L, NOON = 1765540800000L; // 2025-12-12 12:00 UTC
    static GatewayStub gw = new GatewayStub(0, 0);
    static HomeScreen home;
    static Peer quin;

    @BeforeClass
    public static void up() throws Exception {
        gw.start();
        Peer.contacts(gw, "pia", PIA, QUIN, RAE);
        Peer.contacts(gw, "quin", QUIN, PIA);
        quin = new Peer(gw.getPort()).login("quin", QUIN);
        // Posts 0 to 5 get NOON minus i minutes, posts 6 to 10 a day earlier minus i minutes, so
        // post 10 is the oldest.
        for (int i = 0; i < 11; i++) quin.send(71, Peer.el(39, 37, QUIN, 36, "post " + i, 35, NOON - (i < 6 ? 0 : DAY) - i * 60000L));
        // Waits for the stub to hold all eleven, so the posts exist before the app starts.
        App.until("posts set up", () -> gw.postCount(QUIN) == 11);
        App.boot(gw.getPort(), App.freePort(), App.profile("pia", "pw", PIA));
        // Home counts as ready only once RAE's row is listed, not merely when the screen appears.
        App.until("home", () -> App.screen() instanceof HomeScreen && App.rows(HomeScreen.getInstance(), RAE));
        home = HomeScreen.getInstance();
    }

    /**
     * Counts StringItems whose trimmed text equals text exactly, so a duplicated post yields 2.
     */
    static int count(Form f, String text) {
        int n = 0;
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof StringItem && ((StringItem) f.get(i)).getText().trim().equals(text)) n++;
        }
        return n;
    }

    static boolean shows(Form f, String key) {
        return count(f, Strings.getInstance().get(key)) > 0;
    }

    /**
     * Saves a status through the my-blog screen, checks it was stored under cus, then reads quin's
     * messages until one carries the new status.
     */
    static void save(String status) throws Exception {
        App.cmd(home, "Blog.my_title");
        App.until("my blog", () -> App.shown() == BlogScreen.getInstance());
        App.type("Blog.my_blog", status);
        App.cmd("cmd.4503");
        String updating = Strings.getInstance().get("Blog.updating");
        App.until("updating", () -> App.shown() instanceof Alert && updating.equals(((Alert) App.shown()).getString()));
        App.until("back home", () -> App.shown() == home);
        assertEquals(status, App.config().getProperty("cus"));
        // The loop skips older messages, such as the previous save's, until child 83 matches.
        for (Node n = null; n == null || !status.equals(n.getString());) n = quin.expect(69, 78).getChild((short) 83);
    }

    @Test
    public void a_myStatusReachesBuddiesAndEachPostIsListedOnce() throws Exception {
        save("Working");
        save("Lunch");
        // Dropping sessions forces a re-login; afterwards each saved post must still be listed
        // exactly once.
        gw.resetSessions();
        quin.expect(69, 78); // signed in again
        Thread.sleep(1000);
        assertEquals(2, gw.postCount(PIA));
        App.cmd(home, "Blog.my_title");
        App.until("my posts listed", () -> count(BlogScreen.getInstance(), "Working") == 1);
        assertEquals(1, count(BlogScreen.getInstance(), "Lunch"));
    }

    /**
     * Returns to home, focuses the buddy's row and opens its posts, returning the BlogPostsForm
     * instance.
     */
    static BlogPostsForm postsOf(String buddy) throws Exception {
        ScreenManager.getInstance().show(null, null);
        App.until("home", () -> App.shown() == home);
        App.focus(home, buddy);
        App.cmd(home, "Blog.title");
        return BlogPostsForm.getInstance();
    }

    @Test
    public void b_buddysPostsByDayPagedByTen() throws Exception {
        BlogPostsForm form = postsOf(QUIN);
        App.until("first page", () -> count(form, "post 9") == 1);
        assertEquals(0, count(form, "post 10"));
        // A sum of 2 means the newest timestamp of each day shows once: post 0 at NOON and post 6
        // at NOON minus DAY minus 6 minutes.
        assertEquals(2, count(form, TextFormatter.formatTimestamp(NOON - DAY - 6 * 60000L)) + count(form, TextFormatter.formatTimestamp(NOON)));
        App.cmd("Blog.more");
        App.until("older page", () -> count(form, "post 10") == 1);
        assertEquals(0, count(form, "post 9"));
        // The second page holds only post 10, so no further More command is offered.
        assertNull(App.find(form, Strings.getInstance().get("Blog.more")));
    }

    @Test
    public void c_noPostsSaysEmpty() throws Exception {
        BlogPostsForm form = postsOf(RAE);
        App.until("empty", () -> shows(form, "Blog.empty"));
    }

    @Test
    public void d_failedRequestSaysError() throws Exception {
        BlogPostsForm form = postsOf(QUIN);
        App.until("first page", () -> count(form, "post 9") == 1);
        // Disconnecting first makes the More request fail, which must show the error text.
        Connection.getInstance().disconnect();
        App.cmd(form, "Blog.more");
        App.until("error", () -> shows(form, "Blog.error"));
    }
}
