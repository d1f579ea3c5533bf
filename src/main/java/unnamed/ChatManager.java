/*
 * A lazily created singleton keeps every ChatScreen it creates, in creation order, and finds one
 * by its buddy. Chats are added here and never removed.
 */
package unnamed;

import java.util.Vector;

/**
 * The open chats.
 */
public final class ChatManager {
    private static ChatManager instance;

    private final Vector chats = new Vector();

    public static synchronized ChatManager getInstance() {
        if (instance == null) instance = new ChatManager();
        return instance;
    }

    public Vector getChatScreens() {
        return chats;
    }

    public ChatScreen findChat(Buddy b) {
        for (int i = 0; i < chats.size(); i++) {
            ChatScreen chat = (ChatScreen) chats.elementAt(i);
            // A chat matches by the same Buddy object or by an equal email, so a Buddy recreated
            // for the same address still finds its chat.
            if (chat.buddy == b || chat.buddy.email.equals(b.email)) return chat;
        }
        return null;
    }

    /**
     * createChat does not check for an existing chat; callers look one up with findChat first.
     */
    public ChatScreen createChat(MsnService msn, UserProfile account, Buddy b) {
        ChatScreen chat = new ChatScreen(msn, account, b);
        chats.addElement(chat);
        return chat;
    }
}
