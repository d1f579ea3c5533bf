package unnamed;

/**
 * Rebuilds whatever shows localized text; called after a language change.
 */
public interface Refreshable {
    void refresh();
}
