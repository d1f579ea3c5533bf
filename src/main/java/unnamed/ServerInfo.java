package unnamed;

/**
 * A gateway address: 76 master, 77 slave.
 */
public final class ServerInfo {
    public final String url;

    public final byte type;

    public ServerInfo(String url, byte type) {
        this.url = url;
        this.type = type;
    }
}
