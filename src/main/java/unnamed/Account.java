package unnamed;

/**
 * One service login inside UserProfile, keyed by the service ("msn", "gip").
 */
public final class Account {
    /**
     * The service key.
     */
    public String service;

    public String userName = "";

    public String password = "";

    public boolean allowed = true;

    /**
     * A placeholder that is not stored yet.
     */
    public boolean isNew;
}
