package unnamed;

public interface AccountListener {
    /**
     * Sign in, closing any old session first.
     */
    void onUserLoggedIn(Account2 account);

    /**
     * Sign in and keep the session.
     */
    void onUserSoftLoggedIn(Account2 account);

    /**
     * Publish the own state and status text.
     */
    void sendUserStatus(Account2 account);
}
