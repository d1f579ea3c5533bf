package unnamed;

/**
 * One check result: code 5601 account check, 5602 licence check.
 */
public final class LicenseResponse {
    public short code;

    public int status;

    /**
     * The service key of an account check, else null.
     */
    public String account;

    public LicenseResponse(short code, int status, String account) {
        this.code = code;
        this.status = status;
        this.account = account;
    }
}
