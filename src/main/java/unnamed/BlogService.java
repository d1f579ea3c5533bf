/*
 * Requests, posts and receives blog entries over the shared Connection, as a lazily created
 * singleton registered on it as a listener for record type 71. Each request or post builds a
 * record document whose root carries the buddy ID in child 37, sends it, and stores the caller's
 * callback and ID in fields the receive side also reads. Replies arrive in onNewData, which
 * rebuilds either the account's or a buddy's blog list and reports it to the most recently stored
 * callback. Send and receive failures report completion to that same callback.
 */
package unnamed;

public final class BlogService implements Listener {
    private static BlogService instance;
    private final Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Only one callback is kept: each requestBlogsSince call replaces it, so replies are reported
     * to the latest requester.
     */
    private ResultCallback listener;
    /**
     * Last ID requested or posted to; it is reported back with a null list when a type-32 reply
     * carries no ID.
     */
    private String currentId;

    private BlogService() {
        // Registering here lets the single instance receive the replies and failures the
        // Connection routes to this listener.
        Connection.getInstance().addListener(this);
    }

    public static synchronized BlogService getInstance() {
        if (instance == null) {
            instance = new BlogService();
        }
        return instance;
    }

    public final void requestBlogs(ResultCallback l, String id) {
        requestBlogsSince(l, id, -1L);
    }

    public final void requestBlogsWithCount(ResultCallback l, String id, int count) {
        // Sends the same request as requestBlogs, with since set to -1 and the count fixed at 10
        // by requestBlogsSince.
        requestBlogsSince(l, id, -1L);
    }

    /**
     * Requests the blog entries of a contact.
     *
     * @param l   a listener for receiving request complete event
     * @param id  the contact's buddy address
     * @param since the timestamp the posts are paged from, -1 for the newest
     */
    public final void requestBlogsSince(ResultCallback l, String id, long since) {
        listener = l;
        currentId = id;
        Document doc;
        Element root;
        OutgoingMessage record;
        doc = ObjectFactory.newRecord();
        root = doc.createElement((short) 31);
        doc.setRoot(root);
        root.put((short) 37, id);
        // Sends a fixed count of 10 in child 38.
        root.put((short) 38, 10);
        root.put((short) 35, since);
        record = new OutgoingMessage();
        record.body = doc;
        // Requests and posts both go out as record type 71, the value getMessageType returns.
        record.type = 71;
        Connection.getInstance().send(record, this);
    }

    public final void sendBlogPost(String id, TimestampedValue post) {
        currentId = id;
        Document doc;
        Element root;
        OutgoingMessage record;
        doc = ObjectFactory.newRecord();
        root = doc.createElement((short) 39);
        doc.setRoot(root);
        root.put((short) 37, id);
        // A post reuses child 37 for the ID and child 35 for the timestamp, the same fields the
        // request uses, and adds the text in child 36.
        root.put((short) 36, post.text);
        root.put((short) 35, post.timestamp);
        record = new OutgoingMessage();
        record.body = doc;
        record.type = 71;
        Connection.getInstance().send(record, this);
    }

    public final void onAck(OutgoingMessage r) {
    }

    /**
     * Only replies whose root type is 32 are handled. If the sender matches the account's own MSN
     * display name, entries go to the account's blogs; otherwise they go to that buddy's blogs.
     * Replies from unknown buddies are ignored.
     */
    public final void onNewData(DataEvent de) {
        Element root;
        if (log.debugEnabled) {
            log.debug("newData: \n" + de.document);
        }
        root = de.document.getRoot();
        
        TimestampedValue post;
        String senderId;
        if (root.getType() == 32) {
            if (root.getChild((short) 37) != null) {
                try {
                    senderId = root.getChild((short) 37).getString();
                    
                    UserProfile account = Accounts.getInstance().account;
                    if (senderId.equals(account.getAccount("msn").userName)) {
                        // Clearing first makes the stored list hold only this reply's entries;
                        // entries from earlier replies are dropped.
                        account.blogs.clear();
                        ElementList blogs = root.getList((short) 34);
                        TimestampedValue ownPost;
                        
                        // Each entry in list 34 is parsed inside its own try, so an entry whose
                        // text or timestamp throws a MessageException is logged and skipped while
                        // the rest are still added.
                        for (int i = 0; i < blogs.size(); i++) {
                            ownPost = new TimestampedValue();
                            try {
                                ownPost.text =
                                    ((Element)blogs.get(i)).getChild((short) 36).getString();
                                ownPost.timestamp =
                                    ((Element)blogs.get(i)).getChild((short) 35).getLong();
                                account.blogs.addPost(ownPost);
                                if (log.debugEnabled) {
                                    log.debug(ownPost.text);
                                }
                            } catch (MessageException ex) {
                                if (log.errorEnabled) {
                                    log.error("newData: Unable to parse and retrieve blogs: " +
                                              de.document, ex);
                                }
                            }
                        }
                        if (listener != null) {
                            // The callback receives the account's own MSN user name and its
                            // refreshed blog list.
                            listener.onResult(account.getAccount("msn").userName,
                                              account.blogs);
                        }
                    } else {
                        Buddy buddy;
                        buddy = Notifier.getInstance().findBuddy(senderId);
                        if (buddy != null) {
                            buddy.blogs.clear();
                            ElementList blogs = root.getList((short) 34);
                            
                            for (int i = 0; i < blogs.size(); i++) {
                                post = new TimestampedValue();
                                try {
                                    post.text =
                                        ((Element)blogs.get(i)).getChild((short) 36).getString();
                                    post.timestamp =
                                        ((Element)blogs.get(i)).getChild((short) 35).getLong();
                                    buddy.blogs.addPost(post);
                                    if (log.debugEnabled) {
                                        log.debug(post.text);
                                    }
                                } catch (MessageException ex) {
                                    if (log.errorEnabled) {
                                        log.error("newData: Unable to parse and retrieve blogs: " +
                                                  de.document, ex);
                                    }
                                }
                            }
                            if (listener != null) {
                                // Reports the buddy's email address, not the sender ID from the
                                // reply, together with the buddy's refreshed list.
                                listener.onResult(buddy.email, buddy.blogs);
                            }
                        }
                    }
                } catch (MessageException ex) {
                    if (log.errorEnabled) {
                        log.error("newData: Unable to parse and retrieve blogs: " +
                                  de.document, ex);
                    }
                }
            } else {
                // A type-32 reply without child 37 is reported with a null list for the ID last
                // requested or posted to.
                listener.onResult(currentId, null);
            }
        }
    }

    public final byte getMessageType() {
        // Matches the record type set on outgoing requests and posts.
        return 71;
    }

    public final void onConnected() {
    }

    public final void onDisconnected() {
    }

    public final void onReceiveFailed() {
        // Send and receive failures both report completion to the stored callback without a
        // result.
        listener.onComplete();
    }

    public final void onSendFailed(OutgoingMessage r) {
        listener.onComplete();
    }

    public final void onStatusCode(int code) {
    }


}
