/*
 * The MIDlet that sets the app up once, keeps a static handle to itself and ends the session on
 * quit or sign-out. The session id is the start time in milliseconds written in base 36, so 36 ms
 * would read "10".
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: start, sign-out, quit, and the id of this run.
 */
public final class SessionManager extends MIDlet {
    private static SessionManager instance;

    private final String sessionId = Long.toString(System.currentTimeMillis(), 36);

    private boolean started;

    private LoginController loginController;

    public SessionManager() {
        instance = this;
    }

    public static SessionManager getInstance() {
        return instance;
    }

    protected void startApp() {
        // The platform may call startApp again after a pause; the flag keeps set-up to the first
        // call.
        if (started) return;
        started = true;
        CipherKey.init(AppConfig.getInstance().getProperty("cipher_key"));
        MsnService msn = MsnService.getInstance();
        ServiceRegistry.getInstance().services.put(msn.getServiceName(), msn);
        // The display is bound before the login starts, since screens are shown through it.
        ScreenManager.getInstance().init(this);
        LoginController.getInstance().startLogin();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Connection.getInstance().disconnect();
    }

    public void setLoginController(LoginController controller) {
        loginController = controller;
    }

    /**
     * Signs out; the app stays on the sign-in screen.
     */
    public void logout() {
        Connection.getInstance().disconnect();
        new SignInScreen(loginController).show(null, null);
    }

    /**
     * Quits.
     */
    public void endSession() {
        ScreenManager.getInstance().display.setCurrent(new BlankCanvas(this));
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * The gateway account of the session.
     */
    public Account getAccount() {
        // Null when the profile has no "gip" account.
        return Accounts.getInstance().account.getAccount("gip");
    }

    public String getSessionId() {
        return sessionId;
    }
}
