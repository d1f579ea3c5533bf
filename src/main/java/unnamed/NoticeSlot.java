package unnamed;

/**
 * Names one notice slot, so a poster can find and withdraw its own notice.
 */
public final class NoticeSlot {
}
