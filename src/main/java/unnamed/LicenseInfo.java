package unnamed;

public final class LicenseInfo {
    public boolean valid;

    public String code;

    public LicenseInfo(boolean valid, String code) {
        this.valid = valid;
        // Never null: the licence forms show it, and MicroEmulator's TextField.setString(null) throws.
        this.code = code == null ? "" : code;
    }
}
