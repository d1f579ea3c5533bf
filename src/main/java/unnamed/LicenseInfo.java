package unnamed;

public final class LicenseInfo {
    public boolean valid;

    public String code;

    public LicenseInfo(boolean valid, String code) {
        this.valid = valid;
        this.code = code;
    }
}
