package unnamed;

/**
 * Warmed up at login; holds nothing yet.
 */
public final class CacheManager {
    private static CacheManager instance;

    private CacheManager() {
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) instance = new CacheManager();
        return instance;
    }
}
