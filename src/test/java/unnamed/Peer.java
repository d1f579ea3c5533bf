/*
 * Acts as a second client of the gateway over a plain socket, so tests can send frames as another
 * user and inspect what that user receives. The constructor connects and starts a reader thread
 * that appends each incoming frame to received. expect polls received and removes matching frames,
 * while send writes from the calling thread. register, login and contacts chain these calls into
 * the gateway's sign-up and sign-in exchanges.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/** A second party: a plain socket client speaking the gateway's wire format. */
final class Peer implements Runnable {
    private final Socket socket;
    private final OutputStream out;
    /**
     * Locked on itself in both run and expect, because the reader thread adds while test threads
     * scan and remove.
     */
    final Vector received = new Vector(); // Object[] {type, root element}

    Peer(int port) throws Exception {
        socket = new Socket("localhost", port);
        out = socket.getOutputStream();
        // The reader starts at once, so frames that arrive before the first expect are kept.
        new Thread(this).start();
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Each frame opens with one type byte, and -1 at end of stream ends the loop. Type 0
            // carries only an int, taken as the element id; any other type carries a whole coded
            // document.
            for (int t; (t = in.read()) >= 0;) {
                Element e = t == 0 ? new Element(null, (short) in.readInt()) : new DocumentCodec().parse(in).getRoot();
                synchronized (received) {
                    received.addElement(new Object[] { t, e });
                }
            }
        } catch (Exception e) {
            // closed
        }
    }

    /**
     * Builds an element from alternating id and value pairs: el(7, 1, "x", 2, 5) gives root 7 with
     * a string under 1 and an int under 2. A String, Integer or Long picks the matching put, and
     * any other value is cast to byte[]. An odd number of arguments fails on kv[i + 1].
     */
    static Element el(int root, Object... kv) {
        Element e = new Element(null, (short) root);
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof String) e.put(((Integer) kv[i]).shortValue(), (String) v);
            else if (v instanceof Integer) e.put(((Integer) kv[i]).shortValue(), ((Integer) v).intValue());
            else if (v instanceof Long) e.put(((Integer) kv[i]).shortValue(), ((Long) v).longValue());
            else e.put(((Integer) kv[i]).shortValue(), (byte[]) v);
        }
        return e;
    }

    void send(int type, Element root) throws Exception {
        Document d = new Document();
        d.setRoot(root);
        ByteArrayOutputStream frame = new ByteArrayOutputStream(); // one write: no frame held back half sent
        frame.write(type);
        new DocumentCodec().write(d, frame);
        out.write(frame.toByteArray());
    }

    /** Waits for a frame of that service type and root id (type 0: the status code). */
    Element expect(int type, int root) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, about ten seconds, then fails. Only the first match
        // is removed, so a second expect for the same ids waits for another frame.
        for (int i = 0; i < 100; i++) {
            synchronized (received) {
                for (int j = 0; j < received.size(); j++) {
                    Object[] f = (Object[]) received.elementAt(j);
                    if ((Integer) f[0] == type && ((Element) f[1]).getType() == root) {
                        received.removeElementAt(j);
                        return (Element) f[1];
                    }
                }
            }
            Thread.sleep(100);
        }
        fail("no [" + type + "] " + root + " in " + received);
        return null;
    }

    static byte[] enc(String pw) {
        // Reads cipher_key from the app config on each call, so the encrypted bytes follow
        // whatever key the config holds at the time.
        return new KeyedCipher(App.config().getProperty("cipher_key")).encrypt(pw);
    }

    /** Registers a gateway user (password "pw"). */
    Peer register(String gip) throws Exception {
        // Sends root 1216 holding a 1219 child with the user name and password as a type 90 frame,
        // then waits for the 1218 answer.
        Element check = el(1216);
        check.add(el(1219, 1217, "gip", 1205, gip, 1204, enc("pw")));
        send(90, check);
        expect(90, 1218);
        return this;
    }

    /** Registers a gateway user and logs in with an IM account (password "secret"). */
    Peer login(String gip, String msn) throws Exception {
        register(gip);
        // The IM account element sits inside a 1202 service element naming service 69, under the
        // 1206 login root. After sending, login waits for 1210 on type 90 and then for 75 on type
        // 69.
        Element login = el(1206, 1205, gip, 1204, enc("pw")), svc = el(1202, 1201, 69);
        svc.add(el(70, 73, enc("secret"), 72, msn, 71, "msn"));
        login.add(svc);
        send(90, login);
        expect(90, 1210);
        expect(69, 75);
        return this;
    }

    /** Gives IM user im (gateway user gip) those contacts at the stand-in, as that user would. */
    static void contacts(gateway.GatewayStub gw, String gip, String im, String... contacts) throws Exception {
        // Signs the user in and adds each contact with a root 99 frame. It then waits until the
        // gateway lists as many contacts as were given, and disconnects.
        Peer me = new Peer(gw.getPort()).login(gip, im);
        for (String c : contacts) me.send(69, el(99, 77, c));
        App.until("contacts set up", () -> gw.contactsOf(im).size() == contacts.length);
        me.close();
    }

    void close() throws Exception {
        socket.close();
    }
}
