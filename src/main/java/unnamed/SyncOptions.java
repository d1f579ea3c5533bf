package unnamed;

public final class SyncOptions {
    public byte mode;

    public int interval;

    public String host = "";

    public String url = "";

    /**
     * Sent with the first login after the set-up (1221, 1222).
     */
    public String appId, appKey;
}
