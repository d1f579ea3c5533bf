package unnamed;

import java.util.Vector;

/**
 * Holds the one profile, stores it in RMS and tells the AccountListeners about it.
 */
public final class Accounts {
    private static final String STORE = "gim_account";

    private static Accounts instance;

    public UserProfile account;

    private final Vector listeners = new Vector();

    private final Logger log = Logger.getLogger(getClass().getName());

    private Accounts() {
        try {
            Document stored = ContactStorage.load(STORE);
            if (stored != null) account = UserProfile.parse(stored);
        } catch (Exception e) {
            log.error("Cannot read the stored account", e);
        }
        if (account == null) account = new UserProfile();
    }

    public static synchronized Accounts getInstance() {
        if (instance == null) instance = new Accounts();
        return instance;
    }

    public void addListener(AccountListener l) {
        listeners.addElement(l);
    }

    /**
     * The login is complete: every listener signs in, keeping its session when soft.
     */
    public void load(boolean soft) {
        for (int i = 0; i < listeners.size(); i++) {
            AccountListener l = (AccountListener) listeners.elementAt(i);
            if (soft) l.onUserSoftLoggedIn(account);
            else l.onUserLoggedIn(account);
        }
    }

    public void save() {
        try {
            ContactStorage.save(STORE, account.buildFullPacket());
        } catch (Exception e) {
            log.error("Cannot store the account", e);
        }
    }

    /**
     * Stores, then has every listener announce the own state when announce is set.
     */
    public void save(boolean announce) {
        save();
        for (int i = 0; announce && i < listeners.size(); i++) {
            ((AccountListener) listeners.elementAt(i)).sendUserStatus(account);
        }
    }

    /**
     * Makes a the profile and stores it, with its own status text when it has one, without
     * telling the listeners.
     */
    public void store(Object source, UserProfile a) {
        account = a;
        save();
        if (a.blogs.current.text.length() > 0) UserProfile.saveStatus(a.blogs.current);
    }
}
