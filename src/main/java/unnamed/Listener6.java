package unnamed;

/**
 * Callback of a ProgressScreen.
 */
public interface Listener6 {
    void onSoftKey(int keyCode, ScreenHandler screen);

    /**
     * The finished wait screen is being left.
     */
    void cancelLogin();
}
