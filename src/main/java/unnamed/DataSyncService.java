/*
 * Singleton that registers itself as a Connection listener when first created and exchanges sync
 * data with the server. start stores the listener, then sends a message of type 30 whose document
 * has root type 31, carrying the device id under child 33 and the value 1 under child 38. Replies
 * with root type 32 become a SyncRecord passed to the listener. Failed sends are reported to the
 * listener as a lost session.
 */
package unnamed;

/*

    data sync service
*/
public final class DataSyncService implements Listener
{
    // logger
    private final Logger log;

    // static instance
    private static DataSyncService instance;

    // sync listener: called on new data
    private SyncListener listener;

    private DataSyncService()
    {
        log = Logger.getLogger(this.getClass().getName());
        // Registration happens only here, so the single instance gets connection callbacks from
        // its creation onward.
        Connection.getInstance().addListener(this);
    }

    public static synchronized DataSyncService getInstance()
    {
        if (instance == null)
            instance = new DataSyncService();

        return instance;
    }
    
    public final void start(SyncListener listener)
    {
        this.listener = listener;
        Document doc = ObjectFactory.getInstance().newRecord();
        Element root = doc.createElement((short) 31);
        doc.setRoot(root);
        DeviceInfo.init();
        root.put((short) 33, DeviceInfo.getDeviceId());

        root.put((short) 38, 1);

        OutgoingMessage out = new OutgoingMessage();
        out.body = doc;
        out.type = getMessageType();

        Connection.getInstance().send(out, this);
    }

    public final void onAck(OutgoingMessage msg) {}

    public final void onConnected() {}

    public final void onDisconnected() {}

    public final byte getMessageType()
    {
        return 30;
    }

    // on data received
    public final void onNewData(DataEvent data)
    {
        Element root = data.document.getRoot();

        // Documents with any other root type are ignored.
        if (root.getType() == 32)
        {
            SyncRecord record = new SyncRecord();

            // A MessageException while reading the children skips the listener call and only logs
            // the document.
            try
            {
                record.status = (byte) root.getChild((short) 34).getInt();

                String id = null;
                if (root.getChild((short) 33) != null)
                    id = root.getChild((short) 33).getString();

                String service = null;
                if (root.getChild((short) 37) != null)
                    service = root.getChild((short) 37).getString();

                if (root.getChild((short) 35) != null)
                    record.text = root.getChild((short) 35).getString();

                listener.onRecord(record);
            }
            catch (MessageException ex)
            {
                if (log.errorEnabled)
                    log.log("newData: Unable to parse message: " + data.document,ex);
            }
        }
    }

    public final void onSendFailed(OutgoingMessage out)
    {
        // A failed send reaches the listener only after start has set one; before that it is
        // dropped.
        if (listener != null)
            listener.onSessionLost();
    }

    public final void onReceiveFailed() {}

    public final void onStatusCode(int code) {}
}
