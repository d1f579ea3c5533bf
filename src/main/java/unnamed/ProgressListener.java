package unnamed;

/**
 * Callback of a ProgressScreen.
 */
public interface ProgressListener {
    void onSoftKey(int keyCode, ScreenHandler screen);

    /**
     * The finished wait screen is being left.
     */
    void cancelLogin();
}
