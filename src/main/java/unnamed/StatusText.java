package unnamed;

/**
 * Helper class to populate UI screens with the textual representation of a 
 * the current status code.
 *
 */
public final class StatusText {

    /**
     * Get the text representation for the specified status. 
     */
    public static String textFor(byte status) {
        String text = null;
        
        Strings strings = Strings.getInstance();
        // Only codes 36 to 39 have their own labels. Every other code, including invalid ones,
        // shows as online.
        switch (status) {
        case 36:
            text = strings.get("online");
            break;
        case 37:
            text = strings.get("busy");
            break;
        case 38:
            text = strings.get("away");
            break;
        case 39:
            text = strings.get("offline");
            break;
        default:
            text = strings.get("online");
            break;
        }
        
        return text;
    }
}
