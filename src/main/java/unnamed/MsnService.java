/*
 * Runs the "msn" IM service over the shared Connection. Outgoing requests are record Documents
 * with numeric root and field types, and sendMessage sends each as a message of type 69. onNewData
 * treats a root of type 75 as the sign-in result and dispatches every other root type to the
 * MessageHandler registered under it in handlers. handleSignIn reuses or discards the cached
 * stored contact list and remembers lastSignInName for a later sign-out. The signedIn flag, kept
 * through setSignedIn, gates status updates and toggles the sign-in-again command on the account
 * screen.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStoreException;

public final class MsnService implements Listener, AccountListener,
		ServiceHandler, Refreshable, CommandHandler, LoginHandler {

	/**
	 * Record store name under which ContactStorage keeps the contact list. It is loaded in
	 * handleSignIn and edited by updateContactName. It is deleted on failure, on a mismatched
	 * user, or on an explicit sign-in from the account screen.
	 */
	final static String CONTACT_LIST_STORE = "gim_c_list";

	private static MsnService instance;

	private AccountEditScreen accountScreen = new AccountEditScreen("msn");

	private final Logger log = Logger.getLogger(getClass().getName());

	/**
	 * Maps a Short of each handler's message type to its MessageHandler; it is filled once in the
	 * constructor and read by onNewData and handleSignIn.
	 */
	private final Hashtable handlers = new Hashtable();

	public Command nudgeCommand;

	public boolean signedIn;

	private Command signInCommand;

	private Command signInAgainCommand;

	/**
	 * text of last sign in name
	 */
	private String lastSignInName;

	/**
	 * Key of the ContactUpdateBatcher in handlers, kept so that handleSignIn can find and resume
	 * it.
	 */
	private short contactUpdatesType;

	/**
	 * Cached copy of the stored contact list. It is null until loaded and is reset to null
	 * whenever the stored record is deleted, so the next sign-in reloads it from storage.
	 */
	private Document storedContactList;

	private MsnService() {

		// Listens to Accounts, the Connection and Strings. Each handler is stored under its own
		// message type, and a later handler with the same type would replace an earlier one in the
		// Hashtable.
		Accounts.getInstance().addListener(this);

		Connection.getInstance().addListener(this);

		Strings.getInstance().register(this);

		MessageHandler contactUpdates = new ContactUpdateBatcher();
		this.contactUpdatesType = contactUpdates.getMessageType();
		this.handlers.put(new Short(contactUpdates.getMessageType()),
				contactUpdates);

		MessageHandler chatMessages = new ChatMessageHandler();
		this.handlers
				.put(new Short(chatMessages.getMessageType()), chatMessages);

		MessageHandler blockState = new BlockStateHandler();
		this.handlers.put(new Short(blockState.getMessageType()), blockState);

		MessageHandler statusMessages = new StatusMessageHandler();
		this.handlers.put(new Short(statusMessages.getMessageType()),
				statusMessages);

		MessageHandler signOut = new SignOutHandler();
		this.handlers.put(new Short(signOut.getMessageType()), signOut);

		MessageHandler contactList = new ContactListLoader();
		this.handlers.put(new Short(contactList.getMessageType()), contactList);

		MessageHandler nudge = new NudgeHandler();
		this.handlers.put(new Short(nudge.getMessageType()), nudge);

		MessageHandler addedMe = new AddedMeHandler();
		this.handlers.put(new Short(addedMe.getMessageType()), addedMe);

		this.rebuildCommands();
	}

	public static synchronized MsnService getInstance() {
		if (instance == null) {
			instance = new MsnService();
		}
		return instance;
	}

	private void rebuildCommands() {
		// The old nudge command is taken off every chat screen before it is replaced. A
		// NullPointerException on one screen is ignored.
		for (final Enumeration en = ChatManager.getInstance().getChatScreens()
				.elements(); en.hasMoreElements();) {
			try {
				((ChatScreen) en.nextElement()).removeCommand(this.nudgeCommand);
			} catch (NullPointerException npe) {
				// ignore
			}
		}

		this.nudgeCommand = new Command(Strings.getInstance().get(
				"GIM.nudge"), Command.ITEM, 5);
		this.signInCommand = new Command(Strings.getInstance().get(
				"sign_in"), Command.OK, 1);
		this.accountScreen.setCallback(this.signInCommand, this);
		// Has the same label as signInCommand but is a separate object, so commandAction can tell
		// the two apart by reference.
		this.signInAgainCommand = new Command(Strings.getInstance().get(
				"sign_in"), Command.OK, 1);
	}

	public final String addContact(final String contact)
			throws ContactException {
		if (null == contact) {
			throw new ContactException(contact + " is null");
		}
		final String cleanContact = contact.trim();
		if (!TextUtils.isValidEmail(cleanContact)) {
			throw new ContactException(cleanContact
					+ " is not a valid email address");
		}
		final Document doc = ObjectFactory.newRecord();
		final Element root = doc
				.createElement((short) 99);
		doc.setRoot(root);
		root.put((short) 77, cleanContact);
		this.sendMessage(doc);
		return cleanContact;
	}

	public final String addContactNotify(final String contact,
			boolean notify) throws ContactException {
		if (null == contact) {
			throw new ContactException(contact + " is null");
		}
		final String cleanContact = contact.trim();
		if (!TextUtils.isValidEmail(cleanContact)) {
			throw new ContactException(cleanContact
					+ " is not a valid email address");
		}
		final Document doc = ObjectFactory.newRecord();
		final Element root = doc
				.createElement((short) 101);
		doc.setRoot(root);
		root.put((short) 77, cleanContact);
		// With notify set, field 103 is added with value 102, and the buddy found by the address
		// is passed to Notifier.addBuddy.
		if (notify) {
			root.put((short) 103, 102);
		}
		this.sendMessage(doc);
		Notifier.getInstance().addBuddy(Notifier.getInstance().findBuddy(cleanContact));
		return cleanContact;
	}

	public final String setContactAllowed(final String contact, boolean allowed)
			throws IllegalArgumentException {
		if (null == contact) {
			throw new IllegalArgumentException(contact + " is null");
		}
		final String cleanContact = contact.trim();
		if (!TextUtils.isValidEmail(cleanContact)) {
			throw new IllegalArgumentException(cleanContact
					+ " is not a valid email address");
		}
		final Document doc = ObjectFactory.newRecord();
		final Element root = doc
				.createElement((short) 104);
		doc.setRoot(root);
		root.put((short) 77, cleanContact);
		// Field 103 carries 102 when allowed and 105 otherwise. Unlike the add methods, bad input
		// here raises IllegalArgumentException.
		if (allowed) {
			root.put((short) 103, 102);
		} else {
			root.put((short) 103, 105);
		}
		this.sendMessage(doc);
		return cleanContact;
	}

	/**
	 * Sends the changed display name of a buddy and updates it in the stored
	 * contact list.
	 * 
	 * @param buddy
	 */
	public final void updateContactName(final Buddy buddy) {
		final Document doc = ObjectFactory.newRecord();
		final Element root = doc
				.createElement((short) 106);
		doc.setRoot(root);
		root.put((short) 77, buddy.email);
		root.put((short) 84, buddy.displayName);
		this.sendMessage(doc);

		// Update in storage.
		try {
			// The stored list is updated apart from the sent message. A missing store returns
			// early, and only the first contact whose field 77 matches the email gets the new name
			// in field 84. The record is saved only when one matched, and any failure here is
			// swallowed.
			final Document stored = ContactStorage.load(CONTACT_LIST_STORE);
			if (stored == null) {
				return;
			}

			final Element storedRoot = stored.getRoot();
			final ElementList contacts = storedRoot.getList((short) 78);
			boolean saved = false;
			for (int i = 0; !saved && i < contacts.size(); i++) {
				final Element contact = (Element) contacts.get(i);
				final Node n = contact.getChild((short) 77);
				if (n != null && n.getString().equals(buddy.email)) {
					contact.put((short) 84, buddy.displayName);
					saved = true;
				}
			}
			if (saved) {
				ContactStorage.save(CONTACT_LIST_STORE, stored);
			}
		} catch (Exception e) {
			// Oh well.
		}
	}

	/**
	 * While signed in the account screen has no sign-in command. When signed out it is added with
	 * this service as handler.
	 */
	public final void setSignedIn(final boolean signedIn) {
		this.signedIn = signedIn;
		if (signedIn) {
			this.accountScreen.removeCommand(this.signInAgainCommand);
		} else {
			this.accountScreen.addCommandHandler(this.signInAgainCommand, this);
		}
	}

	public final String getServiceName() {
		return "msn";
	}

	public final ServiceDescriptor getDescriptor() {
		ServiceDescriptor sd = new ServiceDescriptor();
		final UserProfile account = Accounts.getInstance().account;
		// Returns null when there is no msn account, when it is not allowed, or when its password
		// or user name is null or empty.
		if (account == null || account.getAccount("msn") == null) {
			sd.disabled = true;
			return null;
		}
		final Account msnAccount = account.getAccount("msn");
		if (!msnAccount.allowed
				|| msnAccount.password == null
				|| msnAccount.password.length() <= 0
				|| msnAccount.userName == null
				|| msnAccount.userName.length() <= 0) {
			sd.disabled = true;
			return null;
		}
		// Otherwise the descriptor carries id 69 and a root of type 70 holding the encrypted
		// password (73), the msn user name (72) and the service name (71).
		final Document doc = ObjectFactory.newRecord();
		final Element profileElement = doc
				.createElement((short) 70);
		doc.setRoot(profileElement);

		profileElement.put((short) 73, CipherKey.getInstance()
				.encrypt(msnAccount.password));
		profileElement.put((short) 72, msnAccount.userName);
		profileElement.put((short) 71, getServiceName());

		sd.id = getMessageType();
		sd.payload = profileElement;
		return sd;
	}

	public final ImageProvider getSettingsItem() {
		return accountScreen;
	}

	public final ImageProvider handle(ServiceDescriptor sd, ServiceEntry se) {
		ErrorAlert result = null;
		try {
			// Returns an ErrorAlert when the descriptor is disabled or field 87 is not 88. If
			// reading field 87 throws, the error is logged and null is returned, as on success.
			if (sd.disabled || se.element.getChild((short) 87).getInt() != 88) {
				result = new ErrorAlert(Strings.getInstance().get("GIM.wrong_data"));
			}
		} catch (Exception e) {
			if (this.log.errorEnabled) {
				this.log.error("loginResponse: elem: " + se.element, e);
			}
		}
		return result;
	}

	public final void handleSignIn(final UserProfile account, boolean soft) {

		// A profile without an msn account goes straight to handleFailure.
		if (account == null || account.getAccount("msn") == null) {
			this.handleFailure();
			return;
		}

		// A hard sign-in while already signed in first sends a type 95 request with the previous
		// name and marks the service signed out. A soft sign-in skips this step.
		if (this.signedIn && this.lastSignInName != null && !soft) {
			// close previous connection with old name
			final Document docSignOut = ObjectFactory.newRecord();
			final Element signOut = docSignOut.createElement((short) 95);
			docSignOut.setRoot(signOut);
			signOut.put((short) 72, this.lastSignInName);
			this.sendMessage(docSignOut);
			this.setSignedIn(false);
		}

		final Account msnAccount = account.getAccount("msn");
		if (!msnAccount.allowed || msnAccount.password == null
				|| msnAccount.password.length() <= 0
				|| msnAccount.userName == null
				|| msnAccount.userName.length() <= 0) {
			this.handleFailure();
			return;
		}

		// The notice shows sign_in_1 and the msn user name. When a saved status exists, it adds
		// sign_in_2, the status text and a closing quote.
		String msg = Strings.getInstance().get("GIM.sign_in_1") + " "
				+ msnAccount.userName;
		final String status = Accounts.getInstance().account.loadStatus().text;
		if (status != null && status.length() > 0) {
			msg += " " + Strings.getInstance().get("GIM.sign_in_2") + status + "\"";
		}
		ScreenManager.getInstance().showNotice(this.accountScreen, msg,
				-1L);
		ScreenManager.getInstance().show(null, null);
		// The stored list is loaded once and cached until it is dropped. A load failure leaves it
		// null and sign-in goes on without it.
		if (this.storedContactList == null) {
			try {
				this.storedContactList = ContactStorage.load(CONTACT_LIST_STORE);
			} catch (RecordStoreException e) {
				// ignored
			}
		}
		if (this.storedContactList != null) {
			try {
				if (this.log.debugEnabled) {
					this.log.debug("Buddy list stored in phone: "
							+ this.storedContactList);
				}

				// The stored list is reused only when its field 72 matches the current user name.
				// Otherwise it belongs to another user, so its buddies of type 34, the stored
				// record and the cached copy are dropped.
				if (this.storedContactList != null
						&& this.storedContactList.getRoot().getChild(
								(short) 72) != null
						&& this.storedContactList
								.getRoot()
								.getChild((short) 72).getString()
								.equals(msnAccount.userName)) {
					new ContactListLoader().load(this, this.storedContactList.getRoot(), true);
				} else {
					// delete obsolete contact list
					Notifier.getInstance().removeByType((byte) 34);
					this.storedContactList = null;
					try {
						ContactStorage.delete(CONTACT_LIST_STORE);
					} catch (RecordStoreException e) {
						this.log.error(e.getMessage(), e);
					}
				}
			} catch (MessageException ex) {
				// ignored
			}
		}

		// The type 70 request carries the profile user name (84), the encrypted password (73), the
		// msn user name (72) and the service name (71). lastSignInName is recorded so a later hard
		// sign-in can sign this name out.
		final Document docSignIn = ObjectFactory.newRecord();
		final Element signIn = docSignIn
				.createElement((short) 70);
		docSignIn.setRoot(signIn);
		signIn.put((short) 84, account.userName);
		signIn.put((short) 73, CipherKey.getInstance()
				.encrypt(msnAccount.password));
		signIn.put((short) 72, msnAccount.userName);
		this.lastSignInName = msnAccount.userName;
		signIn.put((short) 71, getServiceName());
		// Field 76 of the stored list is copied when present. If reading it fails, the error is
		// logged and sign-in goes on without it.
		if (this.storedContactList != null) {
			try {
				signIn.put((short) 76,
						this.storedContactList.getRoot()
								.getChild((short) 76).getString());
			} catch (Exception e) {
				if (this.log.errorEnabled) {
					this.log.error(
							"Unable to retrieve contact list version from stored contacts. "
									+ this.storedContactList, e);
				}
			}
		}

		((ContactUpdateBatcher) this.handlers.get(new Short(
				this.contactUpdatesType))).resume();

		// Sent only after the ContactUpdateBatcher found by contactUpdatesType has been resumed.
		this.sendMessage(docSignIn);
	}

	/**
	 * signInWithStoredUser try sign in with stored user
	 */
	public final void startLogin() {
		// A hard sign-in with the profile currently held by Accounts.
		handleSignIn(Accounts.getInstance().account, false);
	}

	/**
	 * onUserLoggedIn callback of Account login request
	 * 
	 * @param account
	 */
	public final void onUserLoggedIn(final UserProfile account) {
		if (this.log.debugEnabled) {
			this.log.debug("userLoggedIn: " + account.userName);
		}

		this.handleSignIn(account, false);
	}

	/**
	 * onUserSoftLoggedIn signs in without closing the previous session
	 * 
	 * @param account
	 */
	public final void onUserSoftLoggedIn(final UserProfile account) {
		if (this.log.debugEnabled) {
			this.log.debug("userSoftLoggedIn: " + account.userName);
		}

		this.handleSignIn(account, true);
	}

	/**
	 * sendUserStatus callback of Account status change
	 * 
	 * @param account
	 */
	public final void sendUserStatus(final UserProfile account) {

		// Nothing is sent while signed out. The type 89 record includes the state (85) only if it
		// changed, the blog text (83) only when it is non-empty and differs from the previous one,
		// and the user name (84) when set, so it may carry only the name.
		if (this.signedIn) {
			final Document doc = ObjectFactory.newRecord();
			final Element status = doc
					.createElement((short) 89);
			doc.setRoot(status);

			if (account.currentState != account.previousState) {
				status.put((short) 85,
						account.currentState);
			}

			if (account.blogs.current != null
					&& !account.blogs.current.text
							.equals(account.blogs.previous.text)
					&& account.blogs.current.text.length() > 0) {
				status.put((short) 83,
						account.blogs.current.text);
			}

			if (account.userName != null && account.userName.length() > 0) {
				status.put((short) 84, account.userName);
			}
			this.sendMessage(doc);
		}
	}

	/**
	 * onAck callback when sending command
	 */
	public final void onAck(final OutgoingMessage omsg) {
		if (this.log.debugEnabled) {
			this.log.debug("ack: " + omsg.body);
		}
	}

	/**
	 * Called by the Connection when the link is up; the IM service has nothing to do then.
	 */
	public final void onConnected() {
	}

	/**
	 * onDisconnected callback on disconnect
	 */
	public final void onDisconnected() {
		// Marks the service signed out and removes all type 34 buddies from Notifier.
		this.setSignedIn(false);
		Notifier.getInstance().removeByType((byte) 34);
	}

	public final byte getMessageType() {
		return 69;
	}

	/**
	 * onNewData callback on data received
	 */
	public final void onNewData(DataEvent event) {
		if (this.log.infoEnabled) {
			this.log.info("newData: \n" + event.document);
		}

		// A root of type 75 is the sign-in result. Any sign-in notice from the account screen is
		// dismissed, then field 87 decides. With 88 the service is signed in, field 84 (if
		// present) replaces the profile user name, and a non-empty saved status is posted through
		// BlogService under the msn user name. With 111 it is signed out and a SignInRetryHandler
		// is created. Any other value runs handleFailure.
		if (event.document.getRoot().getType() == 75) {
			if (this.accountScreen == ScreenManager.getInstance().getNoticeSource()) {
				ScreenManager.getInstance().dismiss(this.accountScreen);
			}

			try {
				if (event.document.getRoot().getChild((short) 87).getInt() == 88) {
					this.setSignedIn(true);
					if (event.document.getRoot()
							.getChild((short) 84) != null) {
						Accounts.getInstance().account.userName = event.document
								.getRoot().getChild((short) 84)
								.getString();
					}
					final TimestampedValue curStatus = Accounts.getInstance().account.loadStatus();
					if (curStatus != null && curStatus.text != null
							&& curStatus.text.length() > 0) {
						BlogService.getInstance().sendBlogPost(
								Accounts.getInstance().account
										.getAccount("msn").userName,
								curStatus);
					}
				} else if (event.document.getRoot()
						.getChild((short) 87).getInt() == 111) {
					this.setSignedIn(false);
					new SignInRetryHandler(this);
				} else {
					this.setSignedIn(false);
					this.handleFailure();
				}
			} catch (Exception e) {
				if (this.log.errorEnabled) {
					this.log.error(
							"newData: Unable to retrieve sign in result: "
									+ event.document, e);
				}
			}
		} else {
			try {
				// Root types without a handler are ignored. Throwable is caught, so a failing
				// handler never propagates out of onNewData.
				final MessageHandler handler = (MessageHandler) this.handlers.get(new Short(
						event.document.getRoot().getType()));
				if (handler != null) {
					handler.dispatch(this, event.document.getRoot());
				}
			} catch (Throwable t) {
				if (this.log.errorEnabled) {
					this.log.error("newData: In callback." + event.document, t);
				}
			}
		}
	}

	/**
	 * Clears the stored and cached contact list and the type 34 buddies. It then shows the
	 * settings screen over the current screen, with a wrong-data alert and this service as its
	 * login handler.
	 */
	private void handleFailure() {
		try {
			ContactStorage.delete(CONTACT_LIST_STORE);
		} catch (RecordStoreException e) {
			if (this.log.errorEnabled) {
				this.log.error(
						"handlerFailure: Unable to delete contact list from storage",
						e);
			}
		}
		this.storedContactList = null;

		Notifier.getInstance().removeByType((byte) 34);
		SettingsScreen.getInstance().clearItems();
		SettingsScreen.getInstance().addItem(
				new ErrorAlert(Strings.getInstance().get(
						"GIM.wrong_data")));
		SettingsScreen.getInstance().setLoginHandler(this);
		SettingsScreen.getInstance().show(
				ScreenManager.getInstance().current, null);
	}

	/**
	 * onReceiveFailed callback on failed receive
	 */
	public final void onReceiveFailed() {
		if (this.log.errorEnabled) {
			this.log.warn("recFailed:");
		}
	}

	/**
	 * onSendFailed callback on failed send
	 */
	public final void onSendFailed(OutgoingMessage omsg) {
		if (this.log.errorEnabled) {
			this.log.warn("sendFailed:" + omsg.body);
		}
	}

	/**
	 * Moves type 34 buddies in state 36, 37 or 38 to 39 and reports only those in one
	 * updateBuddies call. E.g. buddies in states 36, 39 and 38 yield two changes and one call;
	 * with no changes there is no call.
	 */
	public static void setBuddiesOffline() {
		final Vector buddies = Notifier.getInstance().getByType((byte) 34);
		boolean found = false;
		final Vector changedBuddies = new Vector();
		for (final Enumeration e = buddies.elements(); e.hasMoreElements();) {
			final Buddy buddy = (Buddy) e.nextElement();

			switch (buddy.state) {
			case 36:
			case 37:
			case 38:
				buddy.setState((byte) 39);
				changedBuddies.addElement(buddy);
				found = true;
				break;
			default:
				continue;
			}

		}

		if (found) {
			Notifier.getInstance().updateBuddies(changedBuddies);
		}
	}

	public final void onStatusCode(final int code) {
		// Code 6011 marks the session signed out and moves buddies offline via setBuddiesOffline.
		if (code == 6011) {
			this.setSignedIn(false);
			setBuddiesOffline();
		}
	}

	/**
	 * Each send method here addresses the chat's buddy by email in field 77: type 97 for a contact
	 * request, type 90 for removal, and type 92 for a chat message, which also carries the text in
	 * field 93.
	 */
	public final void sendContactRequest(ChatScreen screen) {
		final Document docContactRequest = ObjectFactory.newRecord();
		final Element contactRequest = docContactRequest
				.createElement((short) 97);
		docContactRequest.setRoot(contactRequest);
		contactRequest.put((short) 77, screen.buddy.email);
		this.sendMessage(docContactRequest);
	}

	public final void sendContactRemove(ChatScreen screen) {
		final Document docRemoveContact = ObjectFactory.newRecord();
		final Element removeContact = docRemoveContact
				.createElement((short) 90);
		docRemoveContact.setRoot(removeContact);
		removeContact.put((short) 77, screen.buddy.email);
		this.sendMessage(docRemoveContact);
	}

	public final void sendChatMessage(ChatScreen screen, String text) {
		final Document docMessage = ObjectFactory.newRecord();
		final Element message = docMessage
				.createElement((short) 92);
		docMessage.setRoot(message);
		message.put((short) 77, screen.buddy.email);
		message.put((short) 93, text);
		this.sendMessage(docMessage);
	}

	/**
	 * Every outgoing record uses type 69, the same value getMessageType returns, with this service
	 * passed to the Connection as the callback.
	 */
	private void sendMessage(final Document doc) {
		final OutgoingMessage message = new OutgoingMessage();
		message.body = doc;
		message.type = 69;
		if (this.log.debugEnabled) {
			this.log.debug("send: \n" + doc);
		}
		Connection.getInstance().send(message, this);
	}

	public final void onMessageReceived(final ContactMessage message) {
		final Buddy buddy = (Buddy) message.buddy;
		final ChatScreen target = ChatManager.getInstance().findChat(buddy);

		// Buddies in state 39 or 40 never open a new chat. In state 39 the text still reaches an
		// open chat; in state 40 it is dropped.
		if (buddy.state == 39
				|| buddy.state == 40) {
			if (target != null && buddy.state == 39) {
				target.receive(message.text);
			}
			return;
		}

		// Otherwise a new chat gets the nudge command, with this service as handler, before the
		// first text is shown.
		if (target == null) {
			// open a new chat window
			final ChatScreen newWindow = ChatManager.getInstance().createChat(
					this, Accounts.getInstance().account, buddy);

			newWindow.addCommandHandler(this.nudgeCommand, this);
			newWindow.receive(message.text);
		} else {
			target.receive(message.text);
		}
	}

	/**
	 * commandAction callback of commands from Screen.
	 */
	public final void commandAction(final Command command,
			final ScreenHandler screen) {
		// A nudge is echoed in the chat with sound and vibration, then sent as type 91 with the
		// buddy's email.
		if (command == this.nudgeCommand && screen instanceof ChatScreen) {
			final ChatScreen chatScreen = (ChatScreen) screen;
			chatScreen
					.appendMessage(Strings.getInstance().get("GIM.sent_nudge"));

			AlertManager.getInstance().playSound("nudge");
			AlertManager.getInstance().vibrateNudge();

			final Document docSendNudge = ObjectFactory.newRecord();
			final Element sendNudge = docSendNudge
					.createElement((short) 91);
			docSendNudge.setRoot(sendNudge);
			sendNudge.put((short) 77,
					chatScreen.buddy.email);
			this.sendMessage(docSendNudge);
			return;
		}
		// Sign-in from the account screen adds the pending buddies to Notifier, drops the stored
		// and cached contact list, and then opens a ConfirmAlert with the sign_in_3 text.
		if (command == this.signInCommand && screen == this.accountScreen) {
			Notifier.getInstance().addBuddies(Notifier.getInstance().getPendingBuddies());
			try {
				ContactStorage.delete(CONTACT_LIST_STORE);
			} catch (RecordStoreException e) {
				// ignored
			}
			this.storedContactList = null;
			new ConfirmAlert(this, Strings.getInstance().get("GIM.sign_in_3"));
			return;
		}

		if (command == this.signInAgainCommand && screen == this.accountScreen) {
			// try sign in again
			this.startLogin();
			return;
		}

	}

	/**
	 * Takes the nudge command off every chat screen and rebuilds all commands from the current
	 * strings. It then adds the new nudge to every chat screen, including ones that had none
	 * before.
	 */
	public final void refresh() {
		for (Enumeration en = ChatManager.getInstance().getChatScreens().elements(); en
				.hasMoreElements();) {
			final ChatScreen cs = (ChatScreen) en.nextElement();
			if (null != cs) {
				try {
					cs.removeCommand(this.nudgeCommand);
				} catch (Exception npe) {
					// ignored
				}
			}
		}
		this.rebuildCommands();
		for (Enumeration en = ChatManager.getInstance().getChatScreens().elements(); en
				.hasMoreElements();) {
			final ChatScreen cs = (ChatScreen) en.nextElement();
			if (null != cs) {
				cs.addCommand(this.nudgeCommand);
			}
		}
	}

}
