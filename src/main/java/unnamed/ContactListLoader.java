/*
 * Handles type 74 messages that carry the full contact list. Each 78 entry becomes a Buddy, reused
 * from Notifier by its 77 email or newly made. Then the type-34 buddies in Notifier are replaced
 * with the new list. dispatch then stores the root, with the own user name added under 72 when it
 * is missing, so a stored list can be fed back through load with stored set to true.
 */
package unnamed;

import java.util.Vector;

/**
 * Type 74: the whole contact list (72 IM user, 76 version, a 78 per contact), shown and stored.
 */
public final class ContactListLoader implements MessageHandler {
    private final Logger log = Logger.getLogger(getClass().getName());

    public short getMessageType() {
        return 74;
    }

    /**
     * A stored list shows every contact offline, or blocked when it was.
     */
    public void load(MsnService msn, Element root, boolean stored) throws MessageException {
        ElementList contacts = root.getList((short) 78);
        Vector list = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            Element c = (Element) contacts.get(i);
            String email = c.getChild((short) 77).getString();
            // Reusing the existing Buddy object keeps its chat, since findChat matches by
            // identity, and keeps its status history.
            Buddy b = Notifier.getInstance().findBuddy(email);
            if (b == null) {
                b = new Buddy();
                b.email = email;
            }
            b.service = msn;
            b.type = 34;
            if (c.getChild((short) 84) != null) b.displayName = c.getChild((short) 84).getString();
            // A status text equal to the current one leaves the history unchanged.
            if (c.getChild((short) 83) != null) b.status.update(new TimestampedValue(c.getChild((short) 83).getString()));
            // A contact without an 85 counts as offline, 39.
            int state = c.getChild((short) 85) != null ? c.getChild((short) 85).getInt() : 39;
            // From storage, a contact saved as 36 shows 39 while 40 stays 40; in a live list the
            // state is used as sent.
            b.setState((byte) (stored && state != 40 ? 39 : state));
            list.addElement(b);
        }
        Notifier.getInstance().removeByType((byte) 34);
        Notifier.getInstance().addBuddies(list);
    }

    public void dispatch(MsnService msn, Element root) {
        try {
            load(msn, root, false);
            if (root.getChild((short) 72) == null) root.put((short) 72, Accounts.getInstance().account.getAccount("msn").userName);
            Document doc = new Document();
            doc.setRoot(root);
            ContactStorage.save(MsnService.CONTACT_LIST_STORE, doc);
        } catch (Exception e) {
            log.error("dispatch:", e);
        }
    }
}
