/*
 * Drives the app end to end against an in-process GatewayStub, started once before any test. The
 * four tests run in name order and share one app session, so each starts on the screen the one
 * before it left. They walk the five-step set-up wizard, then check a login that is taken over,
 * the trial days shown afterwards, and the expiry text sent once the trial length drops to zero.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.GatewayStub;

/** The first-run set-up wizard of a trial build, then trial days and expiry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WizardTest {
    /**
     * Ports 0 let the stub take free ports in start(), so getPort() gives the bound port only
     * after start has run.
     */
    static GatewayStub gw = new GatewayStub(0, 0);

    @BeforeClass
    public static void up() throws Exception {
        gw.start();
        // Registers "ann" with the gateway before the app boots; b_ relies on this when the
        // wizard's gip check for ann has to fail.
        new Peer(gw.getPort()).register("ann").close();
        App.boot(gw.getPort(), App.freePort(), null);
    }

    static boolean titled(String text) {
        // Steps are matched by the end of their title, such as "3(5)"; any screen that is not a
        // BaseScreen counts as no match.
        return App.screen() instanceof BaseScreen && ((BaseScreen) App.screen()).getTitle().endsWith(text);
    }

    /**
     * Fills the account form, submits it with WF.next and waits until App.progressSays accepts the
     * expected result.
     */
    static void check(String service, String user, String pw, String result) throws Exception {
        App.type("AF.user_name", user);
        App.type("AF.password", pw);
        App.cmd("WF.next");
        App.until(service + " checked", () -> App.progressSays(result));
    }

    static void key(int code) {
        ((ProgressScreen) App.screen()).keyPressed(code);
    }

    @Test
    public void a_startConnectsThenOpensTheWizard() throws Exception {
        App.until("step 1", () -> titled("1(5)"));
        App.until("loading", () -> Strings.getInstance().get("LoS.loading").equals(App.field(LoginController.getInstance().progressScreen, "message")));
    }

    @Test
    public void b_wizardChecksEachAccountAndSkipsTheRefusedLicence() throws Exception {
        App.cmd("WF.next");
        App.until("step 2", () -> titled("2(5)"));
        App.type("AF.alias", "Ann");
        App.cmd("WF.next");
        App.until("step 3", () -> titled("3(5)"));
        check("msn", "ann", "x", "LoS.incorrect");
        // Each key 42 is followed by a wait for the same step, and each key 35 by a wait for the
        // next step.
        key(42);
        App.until("back on step 3", () -> titled("3(5)"));
        check("msn", "ann@im.example", "secret", "LoS.success");
        key(35);
        App.until("step 4", () -> titled("4(5)"));
        // For gip the stub creates any unknown user with the password it is given. So ann,
        // registered in up(), fails with another password, while newbie is created here and
        // passes.
        check("gip", "ann", "nope", "LoS.incorrect");
        key(42);
        App.until("back on step 4", () -> titled("4(5)"));
        check("gip", "newbie", "pw", "LoS.success");
        key(35);
        App.until("step 5", () -> titled("5(5)"));
        // Submitting step 5 without a licence code is expected to bring up an InfoScreen, and
        // cmd.2 leads back to the step.
        App.cmd("WF.next");
        App.until("error screen", () -> App.screen() instanceof InfoScreen);
        App.cmd("cmd.2");
        App.until("step 5 again", () -> titled("5(5)"));
        App.type("WF.license_code", "ABC-123");
        // The stub refuses every licence check, so WF.skip is the only way on, and the licence
        // stays invalid.
        App.cmd("WF.next");
        App.until("licence refused", () -> App.progressSays("LoS.license_err"));
        key(42);
        App.until("step 5 once more", () -> titled("5(5)"));
        App.cmd("WF.skip");
        App.until("home", () -> App.screen() instanceof HomeScreen);
        assertFalse(Accounts.getInstance().account.license.valid);
        assertEquals("Ann", Accounts.getInstance().account.userName);
    }

    @Test
    public void c_trialDaysFromTheGatewayShowAtTheNextLogin() throws Exception {
        // The stub sends a trial end only on product 39 logins. Waiting for it makes sure the
        // wizard's login stored it before that session is taken over.
        App.until("trial end stored", () -> App.config().getLocalProperty("trial_expire") != null);
        // A second login as newbie makes the stub send control 6014 to the app's client, which the
        // test then expects to see as signed out.
        Peer other = new Peer(gw.getPort()).login("newbie", "zed@im.example");
        App.until("signed out", () -> App.progressSays("LoS.signed_out"));
        key(42);
        App.until("sign-in screen", () -> App.screen() instanceof SignInScreen);
        App.cmd("sign_in");
        App.until("home", () -> App.screen() instanceof HomeScreen);
        Strings s = Strings.getInstance();
        // The stub's default trial runs 30 days from when newbie was created in b_, and the text
        // expected here shows 29.
        assertEquals(s.get("trial") + " 29 " + s.get("days"), LoginController.getInstance().progressScreen.trialText);
        other.close();
    }

    @Test
    public void d_expiredTrialShowsTheGatewaysText() throws Exception {
        // With a length of 0 the trial ends at the registration time, so the stub answers the next
        // product 39 login with code -5 and this text. resetSessions sends control 6010 to every
        // client, and the test then waits for that text.
        gw.trialLength = 0;
        gw.resetSessions();
        App.until("expired", () -> App.shown() instanceof Alert && "Your trial has expired.".equals(((Alert) App.shown()).getString()));
    }
}
