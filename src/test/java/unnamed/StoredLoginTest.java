/*
 * Boots the app as carl with a wrong stored password against a gateway limited to one session. In
 * name order it then replays the gateway's refusals and notices: full server, wrong password,
 * maintenance, redirect to a second gateway, version offers, lost link, sign-in elsewhere and
 * stop. From c_ on the app talks to gw2, so the tests only work in this order.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.ui.Message;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.GatewayStub;

/** Login with a stored account, its refusals and the connection events. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoredLoginTest {
    static GatewayStub gw = new GatewayStub(0, 0);
    static GatewayStub gw2 = new GatewayStub(0, 0);
    static Peer dora;
    static Vector requests = new Vector();

    @BeforeClass
    public static void up() throws Exception {
        gw.start();
        Peer.contacts(gw, "carl", "carl@im.example", "dora@im.example");
        dora = new Peer(gw.getPort()).login("dora", "dora@im.example");
        // dora's session fills the limit of one, so carl's first sign-in is turned away as too
        // many.
        gw.sessionLimit = 1;
        App.boot(gw.getPort(), App.freePort(), App.profile("carl", "bad", "carl@im.example"));
    }

    @Test
    public void a_fullThenWrongPasswordThenSignedIn() throws Exception {
        App.until("server full", () -> App.progressSays("LoS.too_many"));
        // Lifts the limit, then key 35 on the progress screen leads to the sign-in screen, where
        // the right password is typed.
        gw.sessionLimit = 0;
        ((ProgressScreen) App.screen()).keyPressed(35);
        App.until("sign-in screen", () -> App.screen() instanceof SignInScreen);
        App.type("AF.password", "pw");
        App.cmd("sign_in");
        App.until("home with dora", () -> App.screen() instanceof HomeScreen && App.rows(HomeScreen.getInstance(), "dora@im.example"));
    }

    static boolean alert(String text) {
        return App.shown() instanceof Alert && text.equals(((Alert) App.shown()).getString());
    }

    @Test
    public void b_maintenanceShowsTheGatewaysText() throws Exception {
        gw.maintenance = "Back at six";
        gw.resetSessions();
        // After resetSessions the gateway's maintenance text must show as an alert, which is
        // dismissed through its own handler.
        App.until("maintenance alert", () -> alert("Back at six"));
        ((ErrorAlert) App.shown()).commandAction(Alert.DISMISS_COMMAND, (Alert) App.shown());
        App.until("home again", () -> App.shown() instanceof HomeScreen);
        gw.maintenance = null;
    }

    @Test
    public void c_redirectReconnectsAndIsRemembered() throws Exception {
        gw2.start();
        // gw2 needs carl as a gateway user before the redirect; the app must store the new address
        // as server_url.
        new Peer(gw2.getPort()).register("carl").close();
        gw.redirect = "localhost:" + gw2.getPort();
        gw.resetSessions();
        App.until("new server stored", () -> gw.redirect.equals(App.config().getLocalProperty("server_url")));
        SyncRecord[] got = new SyncRecord[1];
        // The listener gets a record once the session at gw2 is live, and that record's status
        // must be 1.
        DataSyncService.getInstance().start(new SyncListener() {
            public void onRecord(SyncRecord r) {
                got[0] = r;
            }

            public void onSessionLost() {
            }
        });
        App.until("live login there", () -> got[0] != null);
        assertEquals(1, got[0].status);
    }

    @Test
    public void d_newVersionIsOfferedOncePerLink() throws Exception {
        // Added here, so requests only holds texts from this test on.
        Message.addListener((level, title, text, t) -> requests.addElement(text));
        String update = Strings.getInstance().get("update_q");
        // A no keeps a link from being offered again, while a new link asks once more; yes signs
        // out and hands the link to the host.
        gw2.versionLink = "http://dl.example/im-2.jad";
        gw2.resetSessions();
        App.until("update prompt", () -> alert(update));
        App.cmd("no");
        App.until("home again", () -> App.shown() instanceof HomeScreen);
        gw2.versionLink = "http://dl.example/im-3.jad";
        gw2.resetSessions();
        App.until("second prompt", () -> alert(update));
        App.cmd("yes");
        App.until("signed out", () -> App.screen() instanceof SignInScreen);
        App.until("link opened", () -> requests.toString().contains("http://dl.example/im-3.jad")); // the host opens it on a thread of its own
        App.cmd("sign_in");
        App.until("home", () -> App.screen() instanceof HomeScreen);
        // After signing in again, the accepted link must not be offered a second time.
        assertFalse(alert(update));
    }

    /**
     * Closing the connection's socket, taken by reflection, must show the lost-connection text and
     * clear signedIn.
     */
    @Test
    public void e_lostLinkOffersSignInAgain() throws Exception {
        ((StreamConnection) App.field(Connection.getInstance(), "socket")).close();
        App.until("connection lost", () -> App.progressSays("LoS.login"));
        assertFalse(MsnService.getInstance().signedIn);
        ((ProgressScreen) App.screen()).keyPressed(35);
        App.until("home", () -> App.screen() instanceof HomeScreen && MsnService.getInstance().signedIn);
    }

    @Test
    public void f_signInElsewhereSignsUsOut() throws Exception {
        // Another client logs in as gateway user carl with a different IM account; the app must
        // show the signed-out text.
        Peer other = new Peer(gw2.getPort()).login("carl", "eve@im.example");
        App.until("signed out message", () -> App.progressSays("LoS.signed_out"));
        ((ProgressScreen) App.screen()).keyPressed(42);
        // After key 42 and a new sign-in here, the other client must get a type 0 frame carrying
        // 6014.
        App.until("sign-in screen", () -> App.screen() instanceof SignInScreen);
        App.cmd("sign_in");
        App.until("home", () -> App.screen() instanceof HomeScreen);
        other.expect(0, 6014);
    }

    @Test
    public void g_gatewayStopSignsOutAndCloseQuits() throws Exception {
        // Stopping gw2 must bring up the sign-in screen; cmd.7 there must destroy the MIDlet.
        gw2.stop();
        App.until("sign-in screen", () -> App.screen() instanceof SignInScreen);
        App.cmd("cmd.7");
        assertEquals(Boolean.TRUE, App.field(SessionManager.getInstance(), MIDlet.class, "destroyed"));
    }
}
