/*
 * A lazily created singleton plays a WAV resource whose path comes from the "sound.<name>"
 * setting, and vibrates the display.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * Sounds (path from the "sound.&lt;name&gt;" setting) and vibration.
 */
public final class AlertManager {
    private static AlertManager instance;

    private final Logger log = Logger.getLogger(getClass().getName());

    public static synchronized AlertManager getInstance() {
        if (instance == null) instance = new AlertManager();
        return instance;
    }

    public void playSound(String name) {
        String path = AppConfig.getInstance().getProperty("sound." + name);
        // A name with no setting is skipped without a sound or a log entry.
        if (path == null) return;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            // Any failure to open or start the player is logged and not thrown to the caller.
            Manager.createPlayer(in, "audio/x-wav").start();
        } catch (Exception e) {
            log.error("Cannot play " + path, e);
        }
    }

    public void vibrateFor(int ms) {
        ScreenManager.getInstance().display.vibrate(ms);
    }

    public void vibrateNudge() {
        // A nudge is a fixed vibration of 1000 ms.
        vibrateFor(1000);
    }
}
