package unnamed;

/**
 * Can be asked to sign in again.
 */
public interface LoginHandler {
    void startLogin();
}
