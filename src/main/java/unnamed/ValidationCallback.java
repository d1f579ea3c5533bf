/*
 * Callback that is handed a LicenseResponse as a validation result.
 */
package unnamed;

public interface ValidationCallback {
    void onValidationResult(LicenseResponse result);
}
