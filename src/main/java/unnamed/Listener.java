package unnamed;

/**
 * A service's view of the shared gateway connection.
 */
public interface Listener {
    /**
     * The service type byte this listener owns.
     */
    byte getMessageType();

    void onNewData(DataEvent e);

    void onConnected();

    void onDisconnected();

    void onAck(OutgoingMessage m);

    void onSendFailed(OutgoingMessage m);

    void onReceiveFailed();

    void onStatusCode(int code);
}
