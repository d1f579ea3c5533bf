package unnamed;

/**
 * One ticker message for the screens: type 111 shows text and action, any other type clears.
 */
public final class Notice {
    public byte type;

    public String text;

    public Object source;

    public NoticeAction action;

    /**
     * A notice can't displace one of higher priority.
     */
    public int priority = 2;

    public Notice(byte type, Object source, String text) {
        this.type = type;
        this.source = source;
        this.text = text;
    }
}
