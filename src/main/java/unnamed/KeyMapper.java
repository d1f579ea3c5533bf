package unnamed;

/**
 * Warmed up at login; holds nothing yet.
 */
public final class KeyMapper {
    private static KeyMapper instance;

    private KeyMapper() {
    }

    public static synchronized KeyMapper getInstance() {
        if (instance == null) instance = new KeyMapper();
        return instance;
    }
}
