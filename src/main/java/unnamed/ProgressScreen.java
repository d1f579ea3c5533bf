/*
 * A full-screen canvas for a wait: it draws a message, a bar, an optional trial line and the
 * labels of the keys named in softKeys, and passes every key press to the listener. prepare starts
 * a marker thread that moves the bar until finish or stop clears the marker field. setProgress,
 * setBackEnabled and showNotify run checkDone, which calls cancelLogin when back is enabled, the
 * bar is at 100 or more and the canvas is shown, then clears backEnabled so it fires once per
 * enabling.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen wait screen: a message, a bar, an optional trial line and the "*" and "#" soft keys.
 * Once back is enabled and the bar has reached 100 while shown, the listener hears cancelLogin()
 * once.
 */
public final class ProgressScreen extends Canvas implements ScreenHandler, Runnable {
    public String trialText;

    /**
     * Soft keys on offer: "*" back, "#" continue.
     */
    public String softKeys = "*#";

    private final ProgressListener listener;
    private ScreenHandler parent;
    private String message = "";
    private String backLabel = Strings.getInstance().get("go_back");
    private int progress;
    private boolean backEnabled;
    private Thread marker;

    public ProgressScreen(ProgressListener listener) {
        this.listener = listener;
        setFullScreenMode(true);
    }

    /**
     * A new wait: the bar restarts and moves by itself; only "*" is offered.
     */
    public synchronized void prepare() {
        progress = 0;
        softKeys = "*";
        // A new thread replaces marker, so a thread left from an earlier prepare sees it is no
        // longer the marker and leaves its loop.
        marker = new Thread(this);
        marker.start();
        repaint();
    }

    public void run() {
        while (marker == Thread.currentThread()) {
            // Steps by 5 and wraps, so 95 becomes 0; the animated bar never reaches 100 and never
            // triggers checkDone.
            progress = (progress + 5) % 100;
            repaint();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The wait is over: the bar stops and "#" is offered.
     */
    public synchronized void finish() {
        // Clearing marker ends the loop in run within one 300 ms sleep; the thread is not
        // interrupted.
        marker = null;
        softKeys = "*#";
        repaint();
    }

    /**
     * The wait is cancelled: the bar stops and the parent comes back.
     */
    public void stop() {
        marker = null;
        // Without a parent, the home screen is shown through ScreenManager.
        if (parent != null) parent.goBack(null);
        else ScreenManager.getInstance().show(this, null);
    }

    public void setProgress(int percent) {
        progress = percent;
        repaint();
        checkDone();
    }

    public void setMessage(String text) {
        message = text;
        repaint();
    }

    public void setBackLabel(String label) {
        backLabel = label;
        // If softKeys lacks "*", it is put in front so the new label is drawn, e.g. "#" becomes
        // "*#".
        if (softKeys.indexOf('*') < 0) softKeys = "*" + softKeys;
        repaint();
    }

    public void setBackEnabled(boolean on) {
        backEnabled = on;
        checkDone();
    }

    private void checkDone() {
        synchronized (this) {
            // The test and the reset run under the lock so two callers cannot both pass; the
            // listener is called outside it.
            if (!backEnabled || progress < 100 || !isShown()) return;
            backEnabled = false;
        }
        listener.cancelLogin();
    }

    protected void showNotify() {
        checkDone();
    }

    protected void keyPressed(int keyCode) {
        listener.onSoftKey(keyCode, this);
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        Font f = g.getFont();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0x000000);
        g.drawString(message, w / 2, h / 3, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawRect(10, h / 2 - 5, w - 21, 10);
        // The fill is scaled to the inner width: with w = 120 and progress 50 it is 100 * 50 / 100
        // = 50 pixels; values above 100 are capped at the full width.
        g.fillRect(10, h / 2 - 5, (w - 20) * Math.min(progress, 100) / 100, 10);
        if (trialText != null) g.drawString(trialText, w / 2, h / 2 + 10 + f.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
        if (softKeys.indexOf('*') >= 0) g.drawString("* " + backLabel, 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        if (softKeys.indexOf('#') >= 0) g.drawString(Strings.getInstance().get("WF.next") + " #", w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public void show(ScreenHandler parent, Object arg) {
        this.parent = parent;
        ScreenManager.getInstance().show(this, this, true);
    }

    public void goBack(Object arg) {
        ScreenManager.getInstance().show(this, this, true);
    }

    public void showNotice(Notice notice) {
    }

    public boolean accept(boolean close) {
        return close;
    }

    public Displayable asDisplayable() {
        return this;
    }

}
