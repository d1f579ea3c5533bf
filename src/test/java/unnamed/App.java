package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/** Boots the real MIDlet in MicroEmulator and drives its screens as a user would. */
final class App {
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static final String[] QUIET = { "unnamed.AppConfig", "unnamed.Accounts" };

    static {
        for (String n : QUIET) Logger.getLogger(n).setLevel((byte) 0); // no RMS before the emulator runs
    }

    static AppConfig config() {
        return AppConfig.getInstance();
    }

    /** Points the app at the given gateway and find-server ports, then starts it headless. */
    static void boot(int port, int findPort, UserProfile stored) throws Exception {
        AppConfig.getInstance().setProperty("server_url", "localhost:" + port);
        AppConfig.getInstance().setProperty("find_server_url", "localhost:" + findPort);
        if (stored != null) Accounts.getInstance().account = stored;
        for (String n : QUIET) Logger.getLogger(n).setLevel((byte) 1);
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.SessionManager" });
    }

    /** A signed-up profile: gateway and IM logins, licence skipped. */
    static UserProfile profile(String gip, String pw, String msn) {
        UserProfile a = new UserProfile();
        a.userName = "Me";
        a.loggedIn = true;
        a.addAccount(account("gip", gip, pw));
        a.addAccount(account("msn", msn, "secret"));
        return a;
    }

    static Account account(String key, String user, String pw) {
        Account c = new Account();
        c.service = key;
        c.userName = user;
        c.password = pw;
        return c;
    }

    static void until(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what + "; on screen: " + screen() + " " + progress());
    }

    /** Holds the event thread, as a slow display would, until done. */
    static void holdEventThread(String what, BooleanSupplier done) {
        ScreenManager.getInstance().display.callSerially(() -> {
            try {
                until(what, done);
            } catch (InterruptedException e) {
            }
        });
    }

    static Object screen() {
        return ScreenManager.getInstance().current;
    }

    static Object shown() {
        return ScreenManager.getInstance().display.getCurrent();
    }

    static Object field(Object o, String name) {
        return field(o, o.getClass(), name);
    }

    static Object field(Object o, Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text on the login progress screen. */
    static String progress() {
        Object p = screen();
        return p instanceof ProgressScreen ? (String) field(p, "message") : "(not a progress screen: " + p + ")";
    }

    static boolean progressSays(String key) {
        return progress().equals(Strings.getInstance().get(key));
    }

    static Object call(Displayable d, String method) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }

    static Command find(Displayable d, String text) throws Exception {
        for (Object o : (Vector) call(d, "getCommands")) {
            if (((Command) o).getLabel().equals(text)) return (Command) o;
        }
        return null;
    }

    /** Chooses the command with that label (or string key) on d, as its listener hears it. */
    static void cmd(Displayable d, String label) throws Exception {
        Command c = find(d, Strings.getInstance().get(label));
        if (c == null) fail("no command " + label + " on " + d);
        ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
    }

    /** Chooses a command on the screen on show (or the alert over it), once it is there. */
    static void cmd(String label) throws Exception {
        String text = Strings.getInstance().get(label);
        until("command " + text, () -> {
            try {
                return (shown() == screen() || shown() instanceof Alert) && find((Displayable) shown(), text) != null;
            } catch (Exception e) {
                return false;
            }
        });
        cmd((Displayable) shown(), label);
    }

    /** Moves the cursor to the row that starts with text. */
    static void focus(List l, String text) {
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(text)) {
                l.setSelectedIndex(i, true);
                return;
            }
        }
        fail("no row " + text + " on " + l.getTitle());
    }

    /** Picks the row that starts with text on a list. */
    static void select(List l, String text) throws Exception {
        focus(l, text);
        ((CommandListener) call(l, "getCommandListener")).commandAction(List.SELECT_COMMAND, l);
    }

    static boolean rows(List l, String text) {
        for (int i = 0; i < l.size(); i++) if (l.getString(i).startsWith(text)) return true;
        return false;
    }

    /** Types into the text field with that label (or string key). */
    static void type(String label, String text) throws Exception {
        until("the form on show", () -> shown() == screen() && shown() instanceof Form);
        Form f = (Form) shown();
        String l = Strings.getInstance().get(label);
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof TextField && l.equals(f.get(i).getLabel())) {
                ((TextField) f.get(i)).setString(text);
                return;
            }
        }
        fail("no field " + l + " on " + f.getTitle());
    }
}
