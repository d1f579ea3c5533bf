/*
 * Runs two listening sockets, each with a daemon accept thread that starts one daemon thread per
 * connection. A connection thread reads frames in a loop and runs handle under the stub's lock.
 * Every reply, including frames meant for other clients, is queued as a client and frame pair, and
 * flush writes it only after the lock is released, with each write locked on its client. Whether a
 * contact is online is worked out from the connected clients each time. A closed connection signs
 * its IM user out.
 */
package gateway;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import unnamed.Attribute;
import unnamed.Document;
import unnamed.DocumentCodec;
import unnamed.Element;
import unnamed.ElementList;
import unnamed.MessageException;
import unnamed.Node;

/**
 * Stand-in for the gateway server and the IM network behind it (the real one can't be had): a
 * small in-memory server for tests and local runs. It keeps gateway accounts, IM users (alias,
 * state, status text, contact list, display names, blocked set), blog posts and the connected
 * clients, and computes every answer from what clients sent. Socket frames are [u8 service]
 * [Document]; service 0 is [0][i32 code]: a keep-alive from a client, a status code from here. A
 * second port answers the find-server request (bare 9001 in, bare 9002 out). Licence checks
 * always refuse (status 14); nothing makes or accepts a key.
 */
public final class GatewayStub {
    // Options, settable before or while running: login limit ("full"), 1212 redirect, 1235
    // maintenance text, trial length of product 39 in ms, 1209 link.
    public volatile int sessionLimit;
    public volatile String redirect, maintenance;
    public volatile long trialLength = 30L * 24 * 3600 * 1000;
    public volatile String versionLink;

    private static final int OFFLINE = 39, ONLINE = 36, OK = 88, FAILED = 10, REFUSED = 14;

    // All state below is guarded by this object's lock.
    private final Hashtable accounts = new Hashtable(); // gateway user -> Account
    private final Hashtable users = new Hashtable(); // IM e-mail -> ImUser
    private final Vector clients = new Vector();
    private final byte[] key;
    private volatile int port, findPort;
    private ServerSocket server, finder;

    private static final class Account {
        String password;
        long registered;
        int product = -1;
    }

    private static final class ImUser {
        String alias, status;
        int state = OFFLINE, version;
        final Vector contacts = new Vector(), blocked = new Vector();
        final Hashtable names = new Hashtable();
        final Vector posts = new Vector(); // Object[] {text, Long timestamp}, newest first
    }

    private static final class Client {
        Socket socket;
        OutputStream out; // writes synchronize on the Client
        String gipUser, imUser, device;
    }

    public GatewayStub(int port, int findPort) {
        this.port = port;
        this.findPort = findPort;
        key = config().getProperty("cipher_key", "").getBytes(StandardCharsets.UTF_8);
    }

    public void start() throws IOException {
        server = new ServerSocket(port);
        finder = new ServerSocket(findPort);
        port = server.getLocalPort();
        findPort = finder.getLocalPort();
        daemon(new Task(server, null));
        daemon(new Task(finder, null));
    }

    public int getPort() {
        return port;
    }

    public int getFindPort() {
        return findPort;
    }

    public void stop() {
        Vector all, out = new Vector();
        synchronized (this) {
            all = (Vector) clients.clone();
            for (int i = 0; i < all.size(); i++) send(out, (Client) all.elementAt(i), control(6008));
        }
        flush(out);
        close(server);
        close(finder);
        for (int i = 0; i < all.size(); i++) close(((Client) all.elementAt(i)).socket);
    }

    public void resetSessions() {
        Vector out = new Vector();
        synchronized (this) {
            for (int i = 0; i < clients.size(); i++) {
                client(i).gipUser = null;
                send(out, client(i), control(6010));
            }
        }
        flush(out);
    }

    /** The IM network ends this user's session: its clients get [69] 95, its watchers see it offline. */
    public void endImSession(String imUser) {
        Vector out = new Vector();
        synchronized (this) {
            for (int i = 0; i < clients.size(); i++) {
                if (imUser.equals(client(i).imUser)) {
                    queue(out, client(i), 69, el(95, 72, imUser));
                    imSignOut(client(i), out);
                }
            }
        }
        flush(out);
    }

    public synchronized Vector contactsOf(String imUser) {
        ImUser u = (ImUser) users.get(imUser);
        return u == null ? new Vector() : (Vector) u.contacts.clone();
    }

    public synchronized String nameOf(String imUser, String contact) {
        ImUser u = (ImUser) users.get(imUser);
        return u == null ? null : (String) u.names.get(contact);
    }

    public synchronized boolean isBlocked(String imUser, String contact) {
        ImUser u = (ImUser) users.get(imUser);
        return u != null && u.blocked.contains(contact);
    }

    public synchronized int postCount(String imUser) {
        ImUser u = (ImUser) users.get(imUser);
        return u == null ? 0 : u.posts.size();
    }

    /** An accept loop (socket null), or the work for one accepted socket. */
    private final class Task implements Runnable {
        final ServerSocket listener;
        final Socket socket;

        Task(ServerSocket listener, Socket socket) {
            this.listener = listener;
            this.socket = socket;
        }

        public void run() {
            if (socket == null) {
                try {
                    while (true) daemon(new Task(listener, listener.accept()));
                } catch (IOException e) {
                    return; // closed by stop()
                }
            }
            if (listener == finder) answerFind(socket);
            else serve(socket);
        }
    }

    private void answerFind(Socket s) {
        try {
            Element root = new DocumentCodec().parse(s.getInputStream()).getRoot();
            if (root.getType() != 9001) throw new MessageException("not a find request: " + root);
            s.getOutputStream().write(encode(-1, el(9002, 9003, "localhost:" + port)));
            s.getOutputStream().flush();
        } catch (Exception e) {
            log("find: " + e);
        }
        close(s);
    }

    private void serve(Socket s) {
        Client c = new Client();
        c.socket = s;
        DocumentCodec codec = new DocumentCodec();
        try {
            c.out = new BufferedOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            synchronized (this) {
                clients.addElement(c);
            }
            for (int type; (type = in.read()) >= 0;) {
                if (type == 0) {
                    in.readInt(); // keep-alive
                    continue;
                }
                Element root = codec.parse(in).getRoot();
                Vector out = new Vector();
                try {
                    synchronized (this) {
                        handle(c, type, root, out);
                    }
                } catch (Exception e) {
                    log("ignored [" + type + "] " + root + ": " + e);
                }
                flush(out);
            }
        } catch (IOException e) {
            // stream ended
        } catch (Exception e) {
            log("unreadable document, dropping client (framing lost): " + e);
        }
        Vector out = new Vector();
        synchronized (this) {
            clients.removeElement(c);
            if (c.imUser != null) imSignOut(c, out);
        }
        flush(out);
        close(s);
    }

    private void handle(Client c, int type, Element m, Vector out) throws MessageException {
        int id = m.getType();
        if (type == 90 && id == 1206) {
            login(c, m, out);
        } else if (type == 90 && id == 1216) {
            Element acc = (Element) first(m, 1219), r = el(1218, 1220, accountCheck(acc));
            r.put((short) 1217, str(acc, 1217));
            queue(out, c, 90, r);
        } else if (type == 90 && id == 1236) {
            queue(out, c, 90, el(1238, 1220, REFUSED));
        } else if (type == 55 && id == 115) {
            queue(out, c, 55, el(116, 114, REFUSED));
        } else if (type == 30 && id == 31) {
            String device = str(m, 33);
            int live = 0;
            for (int i = 0; i < clients.size(); i++) {
                if (client(i).gipUser != null && device != null && device.equals(client(i).device)) live = 1;
            }
            Element r = el(32, 34, live);
            r.put((short) 33, device);
            queue(out, c, 30, r);
        } else if (type == 71 && id == 39) {
            // A post is the poster's new status text; the sign-in re-post of the current one is not stored again.
            String owner = need(m, 37), text = need(m, 36);
            ImUser poster = user(owner);
            if (text.equals(poster.status)) return;
            poster.status = text;
            pushPresence(owner, out);
            long stamp = lng(m, 35, 0);
            if (stamp == 0) stamp = System.currentTimeMillis();
            Vector posts = poster.posts;
            int i = 0;
            while (i < posts.size() && stampOf(posts.elementAt(i)) > stamp) i++;
            posts.insertElementAt(new Object[] {text, Long.valueOf(stamp)}, i);
        } else if (type == 71 && id == 31) {
            String owner = need(m, 37);
            int max = num(m, 38, 10);
            long anchor = lng(m, 35, -1);
            Element r = el(32, 37, owner);
            Vector posts = user(owner).posts;
            for (int i = 0, n = 0; i < posts.size() && n < max; i++) {
                long stamp = stampOf(posts.elementAt(i));
                if (anchor != -1 && stamp >= anchor) continue;
                Element e = el(34, 36, (String) ((Object[]) posts.elementAt(i))[0]);
                e.put((short) 35, stamp);
                r.add(e);
                n++;
            }
            queue(out, c, 71, r);
        } else if (type == 69) {
            im(c, id, m, out);
        } else if (type != 90 || id != 1226) { // 1226 app list: nothing to do
            log("ignored unknown [" + type + "] " + m);
        }
    }

    private void login(Client c, Element m, Vector out) throws MessageException {
        String user = str(m, 1205), pw = decrypt(bytes(m, 1204)), away = redirect, closed = maintenance;
        Account a = user == null ? null : (Account) accounts.get(user);
        if (away == null && sessionLimit > 0) {
            int live = 0;
            for (int i = 0; i < clients.size(); i++) {
                if (client(i) != c && client(i).gipUser != null) live++;
            }
            if (live >= sessionLimit) away = "full";
        }
        Element r = el(1210);
        Vector signIns = new Vector();
        if (away != null) {
            r.put((short) 1212, away);
        } else if (closed != null) {
            r.put((short) 1207, 1235);
            r.put((short) 1234, closed);
        } else if (a == null || pw == null || !pw.equals(a.password)) {
            r.put((short) 1207, 0);
        } else {
            a.product = num(m, 1232, a.product);
            long end = a.registered + trialLength;
            if (a.product == 39 && System.currentTimeMillis() > end) {
                r.put((short) 1207, -5);
                r.put((short) 1234, "Your trial has expired.");
            } else {
                r.put((short) 1207, 1);
                ElementList services = m.getList((short) 1202);
                for (int i = 0; i < services.size(); i++) {
                    Element s = (Element) services.get(i), p = (Element) first(s, 70);
                    boolean ok = p != null && imAllowed(p);
                    if (ok) signIns.addElement(p);
                    Element e = el(1211, 1201, num(s, 1201, 69));
                    e.add(el(75, 87, ok ? OK : FAILED));
                    r.add(e);
                }
                if (a.product == 39) r.put((short) 1233, String.valueOf(end));
                r.put((short) 1209, versionLink);
                for (int i = 0; i < clients.size(); i++) {
                    if (client(i) != c && user.equals(client(i).gipUser)) {
                        client(i).gipUser = null;
                        send(out, client(i), control(6014));
                    }
                }
                c.gipUser = user;
                c.device = str(m, 1203);
            }
        }
        queue(out, c, 90, r);
        for (int i = 0; i < signIns.size(); i++) imSignIn(c, (Element) signIns.elementAt(i), out);
    }

    private int accountCheck(Element acc) throws MessageException {
        String kind = str(acc, 1217), user = str(acc, 1205), pw = decrypt(bytes(acc, 1204));
        if ("msn".equals(kind)) return isEmail(user) && pw != null && pw.length() > 0 ? 1 : FAILED;
        if (!"gip".equals(kind) || user == null || pw == null) return FAILED;
        Account a = (Account) accounts.get(user);
        if (a == null) {
            a = new Account();
            a.password = pw;
            a.registered = System.currentTimeMillis();
            accounts.put(user, a);
        }
        return pw.equals(a.password) ? 1 : FAILED;
    }

    private void im(Client c, int id, Element m, Vector out) throws MessageException {
        if (id == 70) {
            if (imAllowed(m)) imSignIn(c, m, out);
            else queue(out, c, 69, el(75, 87, FAILED));
            return;
        }
        String me = c.imUser, who = str(m, 77);
        if (me == null) throw new MessageException("not signed in to the IM network");
        ImUser u = user(me);
        if (id == 95) {
            imSignOut(c, out);
        } else if (id == 89) {
            u.state = num(m, 85, u.state);
            if (str(m, 83) != null) u.status = str(m, 83);
            if (str(m, 84) != null) u.alias = str(m, 84);
            pushPresence(me, out);
        } else if (id == 99 || id == 101 && num(m, 103, 0) == 102) {
            if (!u.contacts.contains(need(m, 77))) {
                u.contacts.addElement(who);
                u.version++;
            }
            if (!user(who).contacts.contains(me)) toUser(who, el(98, 77, me), out);
            queue(out, c, 69, presence(who, u));
        } else if (id == 101 || id == 90) {
            u.names.remove(need(m, 77));
            if (u.contacts.removeElement(who)) {
                u.version++;
                toUser(me, contactList(me, u), out);
            }
        } else if (id == 104) {
            u.blocked.removeElement(need(m, 77));
            if (num(m, 103, 0) == 105) u.blocked.addElement(who);
        } else if (id == 106) {
            if (str(m, 84) == null) u.names.remove(need(m, 77));
            else u.names.put(need(m, 77), str(m, 84));
            u.version++;
        } else if (id == 97) {
            toUser(need(m, 77), el(98, 77, me), out);
        } else if (id == 92 || id == 91) {
            ImUser target = (ImUser) users.get(need(m, 77));
            if (target != null && target.blocked.contains(me)) return;
            Element r = el(id, 77, me);
            if (id == 92) r.put((short) 93, need(m, 93));
            toUser(who, r, out);
        } else {
            log("ignored unknown [69] " + m);
        }
    }

    private boolean imAllowed(Element p) throws MessageException {
        String pw = decrypt(bytes(p, 73));
        return isEmail(str(p, 72)) && pw != null && pw.length() > 0;
    }

    /** An accepted IM sign-in: 75 ok, take the session over, send list and own status, tell watchers. */
    private void imSignIn(Client c, Element p, Vector out) throws MessageException {
        String email = need(p, 72);
        queue(out, c, 69, el(75, 87, OK));
        for (int i = 0; i < clients.size(); i++) {
            if (client(i) != c && email.equals(client(i).imUser)) {
                client(i).imUser = null;
                send(out, client(i), control(6011));
            }
        }
        if (c.imUser != null && !c.imUser.equals(email)) imSignOut(c, out);
        c.imUser = email;
        ImUser u = user(email);
        if (str(p, 84) != null) u.alias = str(p, 84);
        u.state = ONLINE;
        queue(out, c, 69, contactList(email, u));
        if (u.alias != null || u.status != null) {
            Element mine = el(89, 84, u.alias);
            mine.put((short) 83, u.status);
            queue(out, c, 69, mine);
        }
        pushPresence(email, out);
    }

    /** [69] 74: the user's contact list with its version, each contact as a 78. */
    private Element contactList(String email, ImUser u) throws MessageException {
        Element list = el(74, 72, email);
        list.put((short) 76, String.valueOf(u.version));
        for (int i = 0; i < u.contacts.size(); i++) list.add(presence((String) u.contacts.elementAt(i), u));
        return list;
    }

    private void imSignOut(Client c, Vector out) {
        String email = c.imUser;
        c.imUser = null;
        user(email).state = OFFLINE;
        pushPresence(email, out);
    }

    /** [69] 78 for this user to every signed-in client whose contact list holds it. */
    private void pushPresence(String email, Vector out) {
        for (int i = 0; i < clients.size(); i++) {
            Client o = client(i);
            if (o.imUser != null && user(o.imUser).contacts.contains(email)) queue(out, o, 69, presence(email, user(o.imUser)));
        }
    }

    /** A 78 as the watcher sees it: its own name for the contact, else the contact's alias, else the address; 40 when blocked. */
    private Element presence(String email, ImUser watcher) {
        ImUser u = user(email);
        boolean online = false;
        for (int i = 0; i < clients.size(); i++) online |= email.equals(client(i).imUser);
        String name = (String) watcher.names.get(email);
        Element e = el(78, 77, email);
        e.put((short) 84, name != null ? name : u.alias != null ? u.alias : email);
        e.put((short) 83, u.status);
        e.put((short) 85, watcher.blocked.contains(email) ? 40 : online ? u.state : OFFLINE);
        return e;
    }

    /** To every client signed in as this IM user. */
    private void toUser(String email, Element m, Vector out) {
        byte[] frame = encode(69, m);
        for (int i = 0; i < clients.size(); i++) {
            if (email.equals(client(i).imUser)) send(out, client(i), frame);
        }
    }

    private Client client(int i) {
        return (Client) clients.elementAt(i);
    }

    private ImUser user(String email) {
        ImUser u = (ImUser) users.get(email);
        if (u == null) users.put(email, u = new ImUser());
        return u;
    }

    private static long stampOf(Object post) {
        return ((Long) ((Object[]) post)[1]).longValue();
    }

    private static boolean isEmail(String s) {
        int at = s == null ? -1 : s.indexOf('@'), dot = s == null ? -1 : s.lastIndexOf('.');
        return at > 0 && dot > at + 1 && dot < s.length() - 1;
    }

    private String decrypt(byte[] b) {
        if (b == null) return null;
        byte[] d = new byte[b.length];
        for (int i = 0; i < b.length; i++) d[i] = (byte) (key.length == 0 ? b[i] : b[i] ^ key[i % key.length]);
        return new String(d, StandardCharsets.UTF_8);
    }

    private static Element el(int id) {
        return new Element(null, (short) id);
    }

    private static Element el(int id, int attr, String value) {
        Element e = el(id);
        e.put((short) attr, value);
        return e;
    }

    private static Element el(int id, int attr, int value) {
        Element e = el(id);
        e.put((short) attr, value);
        return e;
    }

    private static Node first(Element m, int id) {
        ElementList l = m.getList((short) id);
        return l.size() == 0 ? null : l.get(0);
    }

    private static String str(Element m, int id) throws MessageException {
        Node n = m == null ? null : m.getChild((short) id);
        return n == null ? null : n.getString();
    }

    private static String need(Element m, int id) throws MessageException {
        String s = str(m, id);
        if (s == null) throw new MessageException("missing " + id);
        return s;
    }

    private static int num(Element m, int id, int absent) throws MessageException {
        Node n = m.getChild((short) id);
        return n == null ? absent : n.getInt();
    }

    private static long lng(Element m, int id, long absent) throws MessageException {
        Node n = m.getChild((short) id);
        return n == null ? absent : n.getLong();
    }

    private static byte[] bytes(Element m, int id) throws MessageException {
        Node n = m == null ? null : m.getChild((short) id);
        return n == null ? null : ((Attribute) n).getBytes();
    }

    /** [type][document], or the bare document when type < 0. */
    private static byte[] encode(int type, Element root) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (type >= 0) b.write(type);
        Document d = new Document();
        d.setRoot(root);
        try {
            new DocumentCodec().write(d, b);
        } catch (Exception e) {
            throw new IllegalStateException("encode: " + e);
        }
        return b.toByteArray();
    }

    private static byte[] control(int code) {
        return new byte[] {0, (byte) (code >>> 24), (byte) (code >>> 16), (byte) (code >>> 8), (byte) code};
    }

    private static void queue(Vector out, Client c, int type, Element m) {
        send(out, c, encode(type, m));
    }

    private static void send(Vector out, Client c, byte[] frame) {
        out.addElement(new Object[] {c, frame});
    }

    /** Writes queued frames outside the state lock; a failed write closes that client. */
    private static void flush(Vector out) {
        for (int i = 0; i < out.size(); i++) {
            Object[] job = (Object[]) out.elementAt(i);
            Client c = (Client) job[0];
            try {
                synchronized (c) {
                    c.out.write((byte[]) job[1]);
                    c.out.flush();
                }
            } catch (IOException e) {
                close(c.socket);
            }
        }
    }

    private static void close(Closeable x) {
        try {
            if (x != null) x.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "gateway-stub");
        t.setDaemon(true);
        t.start();
    }

    private static void log(String s) {
        System.out.println("[gateway] " + s);
    }

    private static Properties config() {
        Properties p = new Properties();
        InputStream in = GatewayStub.class.getResourceAsStream("/config/gw.conf");
        try {
            if (in != null) p.load(in);
        } catch (IOException e) {
            log("gw.conf: " + e);
        } finally {
            close(in);
        }
        return p;
    }

    private static int portOf(String url) {
        try {
            return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1).trim());
        } catch (RuntimeException e) {
            return 0; // missing or without a port: pick a free one
        }
    }

    public static void main(String[] args) throws Exception {
        Properties conf = config();
        final GatewayStub g = new GatewayStub(portOf(conf.getProperty("server_url")),
                portOf(conf.getProperty("find_server_url")));
        for (int i = 0; i < args.length; i += 2) {
            String opt = args[i], v = i + 1 < args.length ? args[i + 1] : null;
            if (v == null) throw new IllegalArgumentException("no value for " + opt);
            else if ("--full".equals(opt)) g.sessionLimit = Integer.parseInt(v);
            else if ("--redirect".equals(opt)) g.redirect = v;
            else if ("--maintenance".equals(opt)) g.maintenance = v;
            else if ("--trial-days".equals(opt)) g.trialLength = Long.parseLong(v) * 24 * 3600 * 1000;
            else if ("--version-link".equals(opt)) g.versionLink = v;
            else throw new IllegalArgumentException("unknown option " + opt);
        }
        g.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                g.stop();
            }
        });
        System.out.println("gateway port " + g.getPort() + ", find port " + g.getFindPort());
        Thread.currentThread().join(); // runs until killed
    }
}
