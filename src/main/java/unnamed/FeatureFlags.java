/*
 * Reads the config on every call, so a changed property applies at once. Any value other than
 * exactly "true", including a missing one, means off.
 */
package unnamed;

/**
 * Per-build switches: a flag is on when its gw.conf or stored property is "true".
 */
public final class FeatureFlags {
    /**
     * Property names to pass to isEnabled.
     */
    public static final String FLAG_STAY_SIGNED_IN = "stay_signed_in", PLAIN_TEXT = "plain_text",
            EXTENDED_FIT = "extended_fit", FORM_SPACER = "form_spacer", NO_TICKER = "no_ticker";

    private static FeatureFlags instance;

    private FeatureFlags() {
    }

    public static synchronized FeatureFlags getInstance() {
        if (instance == null) instance = new FeatureFlags();
        return instance;
    }

    public boolean isEnabled(String flag) {
        return "true".equals(AppConfig.getInstance().getProperty(flag));
    }

    public static String getClientId() {
        return AppConfig.getInstance().getProperty("client_id");
    }
}
