/*
 * A lazily created singleton owns the socket to the gateway. connect retires any old socket and
 * opens a new one on a background thread. On success every listener hears onConnected and then
 * status 6004, and a reader thread parses frames and routes each document by its type byte.
 * Outgoing messages wait in a TaskQueue that the single sender thread started by open() drains;
 * each message ends in onAck or onSendFailed. A generation counter, raised by every close, lets
 * threads of an older socket see that they are stale and stop without reporting.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket to the gateway. Sends from a queue on its own thread, reads on a reader thread and
 * routes each document to the listener of its type byte. Frame: [type][document]; type 0 carries
 * an int status code.
 */
public final class Connection implements Runnable {
    /**
     * True from a successful open until the next close.
     */
    public boolean connected;

    /**
     * The server of the last connect call; it is kept even when that connect fails.
     */
    public ServerInfo pendingServer;

    private static Connection instance;

    private final Logger log = Logger.getLogger(getClass().getName());
    /**
     * byType maps a type byte to its one listener; listeners holds the same listeners in
     * registration order, for broadcasts.
     */
    private final Hashtable byType = new Hashtable();
    private final Vector listeners = new Vector();
    private final TaskQueue queue = new TaskQueue();
    private Thread sender;
    private StreamConnection socket;
    private OutputStream out;
    /**
     * Each connect attempt, its reader and each write carry the generation they started with, and
     * compare it with this field to tell whether they are current.
     */
    private int generation;
    private boolean connecting;

    public static synchronized Connection getInstance() {
        if (instance == null) instance = new Connection();
        return instance;
    }

    public synchronized void addListener(Listener l) {
        // A second listener for the same type replaces the first one in both the map and the
        // vector.
        Object old = byType.put(new Byte(l.getMessageType()), l);
        if (old != null) listeners.removeElement(old);
        listeners.addElement(l);
    }

    public synchronized void open() {
        // Only the first call starts the sender thread. Messages sent before that wait in the
        // queue.
        if (sender == null) {
            sender = new Thread(this);
            sender.start();
        }
    }

    /**
     * Drops any current socket silently and opens a new one in the background: 6004 on success,
     * 6007 on failure.
     */
    public void connect(final ServerInfo s) {
        final int gen;
        synchronized (this) {
            // close raises the generation before connect takes the next one, so a connect made at
            // generation 3 runs as 5, and anything still tagged 3 or 4 is stale.
            close();
            pendingServer = s;
            connecting = true;
            gen = ++generation;
        }
        new Thread(new Runnable() {
            public void run() {
                open(s, gen);
            }
        }).start();
    }

    private void open(ServerInfo s, final int gen) {
        try {
            // A missing or empty url fails like a refused connect and reports 6007.
            if (s == null || s.url == null || s.url.length() == 0) throw new IOException("No server");
            String url = s.url.indexOf("://") < 0 ? "socket://" + s.url : s.url;
            StreamConnection c = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
            final InputStream in = c.openInputStream();
            synchronized (this) {
                // When disconnect or a newer connect ran during the open, this socket is closed
                // unused and no listener hears of it.
                if (gen != generation) {
                    c.close();
                    return;
                }
                socket = c;
                out = c.openOutputStream();
                connected = true;
                connecting = false;
            }
            // Listeners are called from a copy, outside the lock, so a callback can call
            // synchronized methods such as addListener or disconnect.
            Listener[] all = snapshot();
            for (int i = 0; i < all.length; i++) {
                try {
                    all[i].onConnected();
                } catch (Throwable t) {
                    log.error("onConnected", t);
                }
            }
            status(6004);
            // reading starts once the listeners have handled the connect
            new Thread(new Runnable() {
                public void run() {
                    read(in, gen);
                }
            }).start();
        } catch (Throwable t) {
            if (log.infoEnabled) log.info("connect failed: " + t);
            synchronized (this) {
                // Only the current attempt reports 6007; a stale one fails silently.
                if (gen != generation) return;
                connecting = false;
            }
            status(6007);
        }
    }

    /**
     * Closes a socket or cancels a pending connect; listeners hear onDisconnected and 6009 before
     * this returns.
     */
    public void disconnect() {
        synchronized (this) {
            // With nothing open or pending, disconnect gives no callbacks.
            if (!connected && !connecting) return;
            close();
        }
        // Listeners are told on the caller's thread, after the lock is released.
        lost(6009);
    }

    private synchronized void close() {
        // Raising the generation first makes the old reader and any pending open stale, so closing
        // their socket under them is not reported a second time as a drop.
        generation++;
        connected = false;
        connecting = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already gone
            }
        }
        socket = null;
        out = null;
    }

    /**
     * Called when the reader ends or a write fails. Only a failure of the current generation
     * closes the connection and reports 6005, so a later failure on the same socket is ignored.
     */
    private void drop(int gen) {
        synchronized (this) {
            if (gen != generation) return;
            close();
        }
        lost(6005);
    }

    private void lost(int code) {
        Listener[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            try {
                all[i].onDisconnected();
            } catch (Throwable t) {
                log.error("onDisconnected", t);
            }
        }
        status(code);
    }

    private void status(int code) {
        Listener[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            try {
                all[i].onStatusCode(code);
            } catch (Throwable t) {
                log.error("onStatusCode " + code, t);
            }
        }
    }

    private synchronized Listener[] snapshot() {
        Listener[] all = new Listener[listeners.size()];
        listeners.copyInto(all);
        return all;
    }

    public void send(OutgoingMessage m, Listener l) {
        // Queued whatever the connection state; if no socket is open when the sender reaches the
        // message, write returns false and the listener hears onSendFailed.
        queue.add(new Object[] { m, l });
    }

    /**
     * Keep-alive: a type-0 frame with code 0.
     */
    public void ping() {
        // Five zero bytes: type 0 followed by the four-byte code 0, as read expects. The frame is
        // written directly on the calling thread, not through the queue.
        write(new byte[5]);
    }

    private boolean write(byte[] frame) {
        OutputStream o;
        int gen;
        synchronized (this) {
            // The stream and generation are read together under the lock, and the write happens
            // outside it, so a slow write does not block close or connect.
            o = out;
            gen = generation;
        }
        if (o == null) return false;
        try {
            // Locking on the stream keeps a ping and a queued frame from interleaving their bytes.
            synchronized (o) {
                o.write(frame);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            // A failed write drops only the generation it was written on, never a newer
            // connection.
            drop(gen);
            return false;
        }
    }

    /**
     * Sender thread.
     */
    public void run() {
        while (true) {
            // Each job is a pair of the message and the listener to tell.
            Object[] job = (Object[]) queue.next();
            OutgoingMessage m = (OutgoingMessage) job[0];
            Listener l = (Listener) job[1];
            boolean sent = false;
            try {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                // Only the low byte of the type is written, as the frame's type byte.
                frame.write(m.type);
                ObjectFactory.newCodec().write(m.body, frame);
                // An encoding error is caught below and leaves sent false, so the listener hears
                // onSendFailed.
                sent = write(frame.toByteArray());
            } catch (Throwable t) {
                log.error("send", t);
            }
            try {
                if (sent) l.onAck(m);
                else l.onSendFailed(m);
            } catch (Throwable t) {
                log.error("send callback", t);
            }
        }
    }

    private void read(InputStream in, int gen) {
        DataInputStream data = new DataInputStream(in);
        try {
            while (true) {
                // A value of -1 means the end of the stream; it ends the loop and drops the
                // connection.
                int t = data.read();
                if (t < 0) break;
                if (t == 0) {
                    // A status frame carries a four-byte big-endian code, which is broadcast to
                    // all listeners.
                    int code = data.readInt();
                    // A stale reader returns without dropping, so it cannot close a newer
                    // connection.
                    if (gen != generation) return;
                    status(code);
                    continue;
                }
                // A type with no listener is still parsed, to keep the stream aligned, and is then
                // discarded.
                Listener l = (Listener) byType.get(new Byte((byte) t));
                Document doc;
                try {
                    doc = ObjectFactory.newCodec().parse(data);
                } catch (MessageException e) {
                    log.error("Unparsable document of type " + t, e);
                    if (l != null) l.onReceiveFailed();
                    // After a parse error the stream position is unknown, so reading stops and the
                    // connection is dropped with 6005.
                    break;
                }
                if (gen != generation) return;
                if (l != null) {
                    try {
                        l.onNewData(new DataEvent(doc));
                    } catch (Throwable e) {
                        log.error("onNewData " + t, e);
                    }
                }
            }
        } catch (IOException e) {
            if (log.infoEnabled) log.info("read: " + e);
        }
        // Reached at end of stream, on an IOException or after a parse failure.
        drop(gen);
    }
}
