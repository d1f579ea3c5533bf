package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The Display: what is on screen, the alert on top of it, and the one notice that every
 * registered screen shows.
 */
public final class ScreenManager implements NoticeListener {
    private static ScreenManager instance;

    public MIDlet midlet;

    public Display display;

    /**
     * The screen the user is on, under any alert.
     */
    public ScreenHandler current;

    /**
     * While set, a screen shown next stays behind the alert on top.
     */
    public boolean errorShown;

    private Alert alert;
    private Alert queued;
    private Displayable under;
    private ScreenHandler underHandler;
    private Displayable lastScreen;
    private Notice notice;
    private final Vector screens = new Vector();
    private final Timer timer = new Timer();

    public static synchronized ScreenManager getInstance() {
        if (instance == null) instance = new ScreenManager();
        return instance;
    }

    public void init(MIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
    }

    public synchronized void show(ScreenHandler h, Displayable d, boolean remember) {
        if (d instanceof Alert) {
            showAlert(h, (Alert) d, h == null || h.asDisplayable() == d ? lastScreen : h.asDisplayable(), remember);
            return;
        }
        if (errorShown && isAlertShowing()) {
            put(alert, d);
            under = d;
            underHandler = h;
        } else {
            display.setCurrent(d);
        }
        lastScreen = d;
        if (h != null) current = h;
    }

    /**
     * Shows alert over next; afterwards the screen under it is current.
     */
    public synchronized void showAlert(ScreenHandler h, Alert alert, Displayable next, boolean remember) {
        this.alert = alert;
        under = next;
        underHandler = next instanceof ScreenHandler ? (ScreenHandler) next : h;
        put(alert, next);
        if (next != null) lastScreen = next;
        if (underHandler != null) current = underHandler;
    }

    /**
     * Goes back from a screen: to the home screen.
     */
    public void show(ScreenHandler from, Object arg) {
        HomeScreen.getInstance().show(null, arg);
    }

    /**
     * Closes the alert shown through here, if it is still up, and shows the screen under it.
     */
    public synchronized void closeOverlay() {
        if (isAlertShowing() && under != null) {
            display.setCurrent(under);
            if (underHandler != null) current = underHandler;
        }
        alert = null;
        errorShown = false;
    }

    public synchronized boolean isAlertShowing() {
        return alert != null && (display.getCurrent() == alert || queued == alert);
    }

    /**
     * Puts a over next (null: the screen then on show) on the event thread: the host shows a
     * screen from there, and an alert put up at once would be covered by a screen asked for before it.
     */
    private void put(final Alert a, final Displayable next) {
        queued = a;
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (ScreenManager.this) {
                    if (queued == a) queued = null;
                }
                display.setCurrent(a, next == null ? display.getCurrent() : next);
            }
        });
    }

    /**
     * Adds a notice receiver and hands it the notice on show.
     */
    public synchronized void register(ScreenHandler screen) {
        if (screens.contains(screen)) return;
        screens.addElement(screen);
        if (notice != null) screen.showNotice(notice);
    }

    /**
     * Posts text as the notice of source; a positive timeout withdraws it after that many ms.
     */
    public void showNotice(final Object source, String text, long timeout) {
        final Notice n = new Notice((byte) 111, source, text);
        if (source instanceof ScreenHandler) n.action = new NoticeAction(Strings.getInstance().get("IC.open"), this);
        showNotice(n);
        if (notice == n && timeout > 0) {
            timer.schedule(new TimerTask() {
                public void run() {
                    if (notice == n) dismiss(source);
                }
            }, timeout);
        }
    }

    public void showNotice(Notice n) {
        synchronized (this) {
            if (notice != null && notice.priority > n.priority) return;
            notice = n;
        }
        broadcast(n);
    }

    /**
     * Runs on the event thread: screens change their commands here, and the host breaks when that
     * happens while a screen is being shown.
     */
    private void broadcast(final Notice n) {
        final ScreenHandler[] all;
        synchronized (this) {
            all = new ScreenHandler[screens.size()];
            screens.copyInto(all);
        }
        display.callSerially(new Runnable() {
            public void run() {
                for (int i = 0; i < all.length; i++) all[i].showNotice(n);
            }
        });
    }

    /**
     * The source of the notice on show, or null.
     */
    public synchronized Object getNoticeSource() {
        return notice == null ? null : notice.source;
    }

    public void dismiss(Object source) {
        synchronized (this) {
            if (notice == null || notice.source != source) return;
            notice = null;
        }
        broadcast(new Notice((byte) 0, source, null));
    }

    public void handle(ScreenHandler screen, Notice n) {
        ((ScreenHandler) n.source).show(screen, null);
    }
}
