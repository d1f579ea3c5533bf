package unnamed;

/**
 * Warmed up at login; holds nothing yet.
 */
public final class ThemeManager {
    private static ThemeManager instance;

    private ThemeManager() {
    }

    public static synchronized ThemeManager getInstance() {
        if (instance == null) instance = new ThemeManager();
        return instance;
    }
}
