package unnamed;

/**
 * A contact of the IM service. State: 36 online, 37 busy, 38 away, 39 offline, 40 blocked.
 */
public final class Buddy {
    public String email;

    public String displayName;

    /**
     * 34: on the IM contact list.
     */
    public byte type;

    public byte state;

    public ServiceHandler service;

    public final BlogResponse status = new BlogResponse();

    public final BlogResponse blogs = new BlogResponse();

    public void setState(byte state) {
        this.state = state;
    }
}
