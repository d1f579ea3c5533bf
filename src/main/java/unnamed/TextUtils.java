package unnamed;

/**
 * Helpers for text fields.
 * <p>
 * Formats a user name by removing domains and replacing <i>.</i>, <i>_</i>, 
 * and <i>-</i> with spaces. Name elements are
 * capitalized.
 * 
 */
public final class TextUtils {

    private static final char[] separators = new char[] { '.', '_', '-' };
    
    /**
     * Format the specified username by removing domains and replacing <i>.</i>, 
     * <i>_</i>, and <i>-</i> with spaces. Name elements are capitalized.
     * 
     * @param username
     * @return
     */
    public static String formatName(String username) {
        // Separators become spaces only when the name contains an @. For example, ann_lee@mail
        // gives Ann Lee, while ann_lee stays Ann_lee.
        String formatted = username;
        int atIndex = formatted.indexOf("@");
        if (atIndex != -1) {
            formatted = formatted.substring(0, atIndex);
            for (int i = 0; i < separators.length; i++) {
                formatted = formatted.replace(separators[i], ' ');
            }
        }

        formatted = capitalizeWords(formatted);

        return formatted;
    }

    /**
     * Check the specified string is a valid email address.
     * @param email
     * @return
     */
    public static boolean isValidEmail(String email) {
        boolean valid = false;
        if (email != null) {
            int atIndex = email.indexOf("@");
            if (atIndex != -1 && atIndex > 0) {
                // right hand side check for valid domain
                String right = email.substring(atIndex, email.length());
                int dotIndex = right.indexOf(".");
                if (dotIndex != -1 && dotIndex > 1) {
                    if (dotIndex + 1 < right.length()) {
                        valid = right.lastIndexOf('.') + 1 < right.length();
                    }
                }
            }
        }
        
        return valid;
    }
    
    private static String capitalizeWords(String name) {

        StringBuffer sb = new StringBuffer();

        if (name.length() > 0) {
            try {
                sb.append(name.substring(0, 1).toUpperCase());
    
                // capitalize any names separated by space
                int index = name.indexOf(" ");
                // Only the first space is handled, and only when two or more characters follow it.
                // For example, ann lee becomes Ann Lee, while ann b becomes Ann b.
                if (index != -1 && name.length() > index + 2) {
                    sb.append(name.substring(1, index + 1));
                    sb.append(name.substring(index + 1, index + 2).toUpperCase());
                    sb.append(name.substring(index + 2));
                } else {
                    sb.append(name.substring(1));
                }
            } catch (Exception e) {
                // fail silently at all cost!
                sb = new StringBuffer();
                sb.append(name);
            }
        }
        return sb.toString();
    }
}
