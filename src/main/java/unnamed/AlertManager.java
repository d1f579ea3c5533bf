package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * Sounds (path from the "sound.&lt;name&gt;" setting) and vibration.
 */
public final class AlertManager implements Runnable {
    private static AlertManager instance;

    private final Logger log = Logger.getLogger(getClass().getName());

    public static synchronized AlertManager getInstance() {
        if (instance == null) instance = new AlertManager();
        return instance;
    }

    public void playSound(String name) {
        String path = AppConfig.getInstance().getProperty("sound." + name);
        if (path == null) return;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            String type = path.endsWith(".mid") ? "audio/midi" : path.endsWith(".amr") ? "audio/amr" : "audio/x-wav";
            Manager.createPlayer(in, type).start();
        } catch (Exception e) {
            log.error("Cannot play " + path, e);
        }
    }

    public void vibrateFor(int ms) {
        ScreenManager.getInstance().display.vibrate(ms);
    }

    /**
     * Three short pulses.
     */
    public void vibrateNudge() {
        new Thread(this).start();
    }

    public void run() {
        for (int i = 0; i < 3; i++) {
            vibrateFor(300);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
