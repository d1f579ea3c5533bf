package unnamed;

public interface AccountListener {
    /**
     * Sign in, closing any old session first.
     */
    void onUserLoggedIn(UserProfile account);

    /**
     * Sign in and keep the session.
     */
    void onUserSoftLoggedIn(UserProfile account);

    /**
     * Publish the own state and status text.
     */
    void sendUserStatus(UserProfile account);
}
