/*
 * Drives sign-in over a shared Connection: it shows a progress screen, opens or reuses the
 * connection, sends a login record, and reacts to status codes and reply records until the session
 * is ready or an error is shown. The single instance registers itself as the connection's listener
 * and with SessionManager, so the connection's callbacks land here. When stored credentials are
 * missing, sendLogin opens a five-step setup sequence instead. The account and license checks in
 * that sequence go out through the same connection and come back via onNewData to
 * onValidationResult. The volatile loggingIn flag blocks overlapping logins and keeps the progress
 * animation in run alive, and the paths that end an attempt clear it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Singleton reached through getInstance. It implements many callback interfaces so the connection,
 * screens, event bus and validation flow all call back into one object that holds the login state.
 */
public final class LoginController implements Listener, Runnable, Lifecycle, NodeVisitor, ProgressListener, ValidationCallback, LoginHandler {
    /**
     * Created anew on each login. The status and data callbacks dereference it without a null
     * check, so they rely on login having run first.
     */
    public ProgressScreen progressScreen;
    /**
     * True from login until a path ends the attempt. It is volatile because the progress thread
     * polls it while connection callbacks and screen handlers clear it. login returns early while
     * it is set, so retries must clear it first.
     */
    private volatile boolean loggingIn;
    /**
     * Bar position, animated by run and reset to 0 at the start of each login.
     */
    private int progress;

    private static LoginController instance;
    private static final Strings stringTable = Strings.getInstance();
    private static final Connection connection = Connection.getInstance();
    /**
     * Stays -1 until status 6004. The values 0xF7C8 and 0xF7C9 select how far and how fast run
     * advances the bar.
     */
    private int phase = -1;
    /**
     * Index in servers of the next fallback endpoint tried on status 6007. It is reset to 0 on
     * status 6004, so a later failure starts the list again.
     */
    private int serverIndex = 0;
    /**
     * Fallback endpoints, fetched from serverLocator on the first 6007 and kept afterwards.
     */
    private ServerInfo[] servers;
    private final Logger log = Logger.getLogger(getClass().getName());
    /**
     * Maps a service id, as a Byte, to the ServiceResult pairing its handler and descriptor.
     * sendLogin fills it and onNewData reads it to route each service entry of a successful reply.
     * new Byte compares by value, so keys from both sides match.
     */
    private final Hashtable handlersByType = new Hashtable();
    private ServerLocator serverLocator = new ServerLocator();
    /**
     * Endpoint for afterDelay to connect to. It is set just before this controller is queued on
     * the event bus, either from a redirect in a login reply or from the fallback list.
     */
    private ServerInfo pendingServer;
    /**
     * Set once sendLogin has shown setup step 1. From then on, sendLogin adds the extra device,
     * app, locale, license and service fields to the login record.
     */
    private boolean gipSetupShown;
    /**
     * True after a successful login reply, unless a service handler returned a non-null result.
     * cancelLogin uses it to choose between closing the progress screen and returning to a sign-in
     * screen.
     */
    private boolean sessionReady;
    /**
     * Receives the next check result. Each send method overwrites it, so only the latest requester
     * is notified.
     */
    private ValidationCallback validationListener;
    private ProfileForm step2Screen;
    private ServiceScreen msnScreen;
    private ServiceScreen gipScreen;
    private ProgressScreen checkScreen;
    /**
     * Latest check result, read by onSoftKey to decide which setup step follows.
     */
    private LicenseResponse lastResult;
    private UserProfile profile;
    private Step1Screen step1Screen;
    private LicenseForm step5Screen;

    /**
     * Registers with the connection and the session manager, which is why creation goes only
     * through getInstance.
     */
    private LoginController() {
        connection.addListener(this);
        SessionManager.getInstance().setLoginController(this);
    }

    /**
     * Synchronized lazy creation, so concurrent callers share one controller and the listener is
     * added only once.
     */
    public static synchronized LoginController getInstance() {
        if(instance == null) {
            instance = new LoginController();
        }

        return instance;
    }

    public void visit(Node node) {
    }

    /**
     * Entry point for a fresh attempt. It does nothing while a login is already flagged as running
     * (see login).
     */
    public void startLogin() {
        // Retrieve the stored server endpoint
        login(ServerLocator.loadServerUrl());
    }

    /**
     * Starts one attempt by showing a new progress screen. It then either connects or, when
     * already connected, sends the login record at once. The animation thread is started last,
     * after loggingIn is set, so its loop does not exit immediately.
     */
    private void login(ServerInfo server) {
        // Guard against overlapping attempts. Callers that want to retry clear loggingIn first, as
        // restartLogin and checkLicense do.
        if(loggingIn) {
            return;
        }

        if(log.debugEnabled) {
            log.debug("login: URL: " + server.url);
        }

        loggingIn = true;
        progress = 0;

        progressScreen = new ProgressScreen(this);
        DeviceInfo.init();

        // Product id 39 with an invalid license shows the remaining trial days. Example: an expiry
        // 2.5 days ahead gives 216000000 / 86400000 = 2 days, since integer division truncates; an
        // expiry in the past shows 0.
        if(DeviceInfo.getProductId() == 39) {
            if(!Accounts.getInstance().account.license.valid) {
                try {
                    // A missing or non-numeric trial_expire property makes parseLong throw, and
                    // the catch then shows the trial label with no day count.
                    long expire = Long.parseLong(AppConfig.getInstance().getLocalProperty("trial_expire")) - System.currentTimeMillis();
                    String remains = "0";

                    if(expire > 0) {
                        remains = String.valueOf(expire / (24 * 3600 * 1000));
                    }

                    progressScreen.trialText = stringTable.get("trial") + " " + remains + " " + stringTable.get("days");
                } catch(Exception e) {
                    progressScreen.trialText = stringTable.get("trial");
                }
            }
        }

        progressScreen.show(null, null);
        progressScreen.setProgress(0);

        // Reuse an open connection if there is one
        if(!connection.connected) {
            // In the connecting branch nothing is sent yet; sendLogin runs later from onStatusCode
            // on status 6004 or 6010.
            progressScreen.setMessage(stringTable.get("LoS.connecting"));
            connection.open();
            connection.connect(server);
        } else {
            progressScreen.setMessage(stringTable.get("LoS.sign_in"));
            sendLogin();
        }

        // The thread executes run, which animates the bar until loggingIn turns false.
        new Thread(this).start();
    }

    /**
     * Step 2 of the setup sequence; the form is built once and reused.
     */
    public void showStep2() {
        if(step2Screen == null) {
            step2Screen = new ProfileForm(this, "2(5)");
        }

        step2Screen.show(null, null);
    }

    /**
     * Stores the profile from a setup step. If it is already validated, the profile is marked
     * logged in and the login restarts, with loggingIn cleared so login's guard lets it through.
     * Otherwise the check screen is shown over the current one and a license check is sent, whose
     * result returns to onValidationResult.
     */
    public void checkLicense(UserProfile account, boolean validated) {
        profile = account;

        Accounts.getInstance().store(this, profile);

        if(validated) {
            loggingIn = false;
            profile.setLoggedIn(true);
            // Stored again so the saved copy includes the logged-in state set just above.
            Accounts.getInstance().store(this, profile);
            startLogin();
        } else {
            if(checkScreen == null) {
                checkScreen = new ProgressScreen(this);
            }

            checkScreen.setMessage(stringTable.get("LoS.chk_license"));
            checkScreen.setBackLabel(stringTable.get("LoS.go_back"));
            checkScreen.prepare();
            checkScreen.show(ScreenManager.getInstance().current, null);
            sendLicenseKeyValidation(this);
        }
    }

    /**
     * Step 3: stores the profile and shows the reusable "msn" service screen, handing step2Screen
     * to show.
     */
    public void showMsnAccount(UserProfile profile) {
        Accounts.getInstance().store(this, profile);

        if(msnScreen == null) {
            msnScreen = new ServiceScreen(this, "msn", "3(5)");
        }

        msnScreen.show(step2Screen, null);
    }

    /**
     * Checks one service account of the profile with the server. The check screen names the
     * service, using the upper-cased key for "msn" and a fixed display name for "gip".
     */
    public void showAccountCheck(UserProfile account, String service) {
        profile = account;

        Accounts.getInstance().store(this, profile);

        if(checkScreen == null) {
            checkScreen = new ProgressScreen(this);
        }

        String serviceName = "msn".toUpperCase();

        if(service.equals("gip")) {
            serviceName = "Chatwell";
        }

        checkScreen.setMessage(stringTable.get("LoS.chk") + " " + serviceName);
        checkScreen.setBackLabel(stringTable.get("LoS.go_back"));
        checkScreen.prepare();
        checkScreen.show(ScreenManager.getInstance().current, null);
        sendAccountsValidation(this, account.getAccount(service));
    }

    /**
     * Handles the result of both checks: code 5601 marks an account check reply and 5602 a license
     * check reply. Status 1 is success and also validates the license when the code is 5602.
     * Statuses 14, 15 and 16 invalidate the license, the other listed statuses only set a message,
     * and unlisted ones leave the message unchanged. The profile is stored in every case.
     */
    public void onValidationResult(LicenseResponse result) {
        lastResult = result;

        // The check screen is finished and filled to 100 before the message is chosen, whatever
        // the status.
        checkScreen.finish();
        checkScreen.setProgress(100);

        switch(result.status) {
        case 1:
            if(result.code == 5602) {
                profile.license.valid = true;
            }

            checkScreen.setMessage(stringTable.get("LoS.success"));
            break;
        case 10:
        case 11:
            checkScreen.setMessage(stringTable.get("LoS.incorrect"));
            break;
        case 12:
            checkScreen.setMessage(stringTable.get("LoS.user_taken"));
            break;
        case 13:
            checkScreen.setMessage(stringTable.get("LoS.unable_to_connect"));
            break;
        case 14:
        case 16:
            checkScreen.setMessage(stringTable.get("LoS.license_err"));
            profile.license.valid = false;
            break;
        case 15:
            checkScreen.setMessage(stringTable.get("LoS.license_used"));
            profile.license.valid = false;
            break;
        case 17:
            checkScreen.setMessage(stringTable.get("LoS.expired_short"));
            break;
        }

        Accounts.getInstance().store(this, profile);
    }

    /**
     * Clears the guard so startLogin is not ignored while an earlier attempt is still flagged as
     * running.
     */
    public void restartLogin() {
        loggingIn = false;
        startLogin();
    }

/**
 * Builds a license check record (root 1236) with the profile's license code and the "gip" user
 * name, and sends it as type 90 with this as the callback. The reply arrives as a 1238 record in
 * onNewData. profile must already be set, which checkLicense does first.
 */
private void sendLicenseKeyValidation(ValidationCallback listener) {
    validationListener = listener;

    ObjectFactory.getInstance();
    Document request = ObjectFactory.newRecord();
    Element elem = request.createElement((short) 1236);
    request.setRoot(elem);
    elem.put((short) 1237, profile.license.code);

    // Any Throwable from reading the "gip" user name is logged, and the record is still sent
    // without that field.
    try {
        elem.put((short) 1205, profile.getAccount("gip").userName);
    } catch(Throwable t) {
        log.error("User name for GIP account must be set", t);
    }
    OutgoingMessage message = new OutgoingMessage();
    message.type = 90;
    message.body = request;

    if(log.debugEnabled) {
        log.debug("sendValidateLicenseKey: " + message.body);
    }

    connection.send(message, this);
}

    /**
     * Same record as sendLicenseKeyValidation, but for the given account, with field 1239 added
     * when newDevice is true. The result reaches listener through onNewData.
     */
    public void sendLicenseKeyWithOptions(ValidationCallback listener, UserProfile account, boolean newDevice) {
        validationListener = listener;

        ObjectFactory.getInstance();
        Document request = ObjectFactory.newRecord();
        Element elem = request.createElement((short) 1236);
        request.setRoot(elem);

        elem.put((short) 1237, account.license.code);

        try {
            elem.put((short) 1205, account.getAccount("gip").userName);
        } catch(Throwable t) {
            log.error("User name for GIP account must be set", t);
        }

        if(newDevice) {
            elem.put((short) 1239, 0x0a);
        }

        OutgoingMessage message = new OutgoingMessage();
        message.type = 90;
        message.body = request;

        if(log.debugEnabled) {
            log.debug("sendValidateLicenseKey: " + message.body);
        }

        connection.send(message, this);
    }

/**
 * Sends the given account's credentials to the server for validation. The
 * result is reported to <code>listener</code>.
 *  
 * @param listener the callback.
 */
private void sendAccountsValidation(ValidationCallback listener, Account account) {
    validationListener = listener;

    Document request = ObjectFactory.newRecord();
    Element elem = request.createElement((short) 1216);
    request.setRoot(elem);

    // One account element carries the service, the user name, the password encrypted through
    // CipherKey and the device id. The reply comes back as a 1218 record, which onNewData turns
    // into a 5601 result.
    Element accElem = request.createElement((short) 1219);

    accElem.put((short) 1217, account.service);
    accElem.put((short) 1205, account.userName);
    accElem.put((short) 1204, CipherKey.getInstance().encrypt(account.password));
    accElem.put((short) 1203, DeviceInfo.getDeviceId());

    // A failure to attach the account element is only logged; the request is still sent.
    try {
        elem.add(accElem);
    } catch(MessageException e) {
        log.error("validateAccounts: ", e);
    }

    OutgoingMessage message = new OutgoingMessage();
    message.type = 90;
    message.body = request;

    if(log.debugEnabled) {
        log.debug("sendValidateAccounts: " + message.body);
    }

    connection.send(message, this);
}

/**
 * Ends the attempt. After a successful login reply, a current progress screen is replaced and the
 * account state set to 36 before saving. Otherwise the user is taken to a new sign-in screen.
 */
public void cancelLogin() {
    loggingIn = false;

    if(sessionReady) {
        if(ScreenManager.getInstance().current == progressScreen) {
            Accounts.getInstance().account.setState((byte) 36);
            ScreenManager.getInstance().show(null, null);
        }

        Accounts.getInstance().save(true);
    } else {
        new SignInScreen(this).show(null, null);
    }
}

    /**
     * No reaction to acknowledgements, connects or disconnects; progress comes from onStatusCode
     * and onNewData instead.
     */
    public void onAck(OutgoingMessage msg) {
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    /**
     * Message type of every record this controller sends; the send methods also set 90 directly.
     */
    public byte getMessageType() {
        return 90;
    }

    /**
     * Dispatches replies by root type: 1210 is the login reply, 1218 an account check result and
     * 1238 a license check result. Other types are ignored.
     */
    public void onNewData(DataEvent e) {
        if(log.debugEnabled) {
            log.debug("newData: " + e.document);
        }

        Element body = e.document.getRoot();

        if(body.getType() == 1210) {
            try {
                // A 1212 child ends handling here. Any value but "full" is a server to reconnect
                // to, queued so afterDelay connects to it, and its type 76 is the one onStatusCode
                // checks before saving a URL. "full" stops the attempt and shows the too-many
                // message.
                if(body.getChild((short) 1212) != null) {
                    String redirect = body.getChild((short) 1212).getString();

                    if(!"full".equals(redirect)) {
                        pendingServer = new ServerInfo(redirect, (byte) 76);
                        EventBus.getInstance().enqueue(this);
                    } else {
                        loggingIn = false;

                        if(!progressScreen.isShown()) {
                            progressScreen.show(null, null);
                        }

                        progressScreen.setProgress(100);
                        progressScreen.setMessage(stringTable.get("LoS.too_many"));
                        progressScreen.show(null, null);
                    }

                    return;
                }

                // Child 1207 holds the status. 1 is success, -5, -6 and -7 show an expired alert,
                // 1235 a server-down alert, and any other value opens a new sign-in screen.
                switch(body.getChild((short) 1207).getInt()) {
                case 1:
                    sessionReady = true;

                    // Each service entry is routed by its 1201 type to the handler registered in
                    // sendLogin, and types with no handler are skipped. A handler returning
                    // non-null clears sessionReady, which sends cancelLogin back to the sign-in
                    // screen.
                    ElementList services = body.getList((short) 1211);

                    for(int i = 0; i < services.size(); i++) {
                        Element service = (Element) services.get(i);
                        ServiceEntry entry = new ServiceEntry();

                        entry.type = (byte) service.getChild((short) 1201).getInt();
                        entry.element = (Element) service.getChild();

                        ServiceResult result = (ServiceResult) handlersByType.get(new Byte(entry.type));
                        if(result != null) {
                            if(result.handler.handle(result.descriptor, entry) != null) {
                                sessionReady = false;
                            }
                        }
                    }

                    // A 1223 child triggers a follow-up record naming the client id and the
                    // session account's service and user name.
                    if(body.getChild((short) 1223) != null) {
                        Account account = SessionManager.getInstance().getAccount();
                        Document request = ObjectFactory.newRecord();
                        Element appList = request.createElement((short) 1226);
                        request.setRoot(appList);

                        appList.put((short) 1215, FeatureFlags.getClientId());
                        appList.put((short) 1224, account.service);
                        appList.put((short) 1225, account.userName);

                        OutgoingMessage message = new OutgoingMessage();
                        message.type = getMessageType();
                        message.body = request;

                        connection.send(message, this);
                    }

                    DeviceInfo.init();

                    // For product 39, the server's 1233 value is stored as trial_expire, which
                    // login reads on later attempts to show the days left.
                    if(DeviceInfo.getProductId() == 39) {
                        if(body.getChild((short) 1233) != null) {
                            try {
                                AppConfig.getInstance().setProperty("trial_expire", body.getChild((short) 1233).getString());
                            } catch(Exception e1) {
                                log.warn("Unable to store trial expire time");
                            }
                        }
                    }

                    // A 1240 child carries a license code, which is saved on the current account
                    // and marked valid.
                    if(body.getChild((short) 1240) != null) {
                        profile = Accounts.getInstance().account;
                        profile.license.code = body.getChild((short) 1240).getString();
                        profile.license.valid = true;

                        Accounts.getInstance().store(this, profile);
                    }

                    // A version link different from the stored one is stored first, so the prompt
                    // appears only once per distinct link. The alert then lets the user open the
                    // link or cancel the login.
                    if(body.getChild((short) 1209) != null) {
                        final String versionLink = body.getChild((short) 1209).getString();
                        String storedVersionLink = AppConfig.getInstance().getLocalProperty("version_link");

                        if(versionLink != null && !versionLink.equals(storedVersionLink)) {
                            AppConfig.getInstance().setProperty("version_link", versionLink);

                            // Ask whether to open the new version's download link
                            new CommandListener() {
                                private Command yesCommand;
                                private Command noCommand;
                                private Alert alert;
                                private ScreenHandler previous;

                                {
                                    // The initializer builds and shows the alert as soon as the
                                    // anonymous listener is created, so no reference to it needs
                                    // to be kept. The progress screen leaves full-screen mode
                                    // first.
                                    progressScreen.setFullScreenMode(false);
                                    progressScreen.repaint();
                                    alert = new Alert(getStrings().get("LoS.download_title"), getStrings().get("update_q"), null, AlertType.INFO);
                                    alert.setCommandListener(this);
                                    yesCommand = new Command(getStrings().get("yes"), Command.OK, 1);
                                    alert.addCommand(yesCommand);
                                    noCommand = new Command(getStrings().get("no"), Command.BACK, 16);
                                    alert.addCommand(noCommand);
                                    previous = ScreenManager.getInstance().current;
                                    ScreenManager.getInstance().show(previous, alert, true);
                                }

                                // Either choice closes the overlay first. Yes opens the link and
                                // logs out unless the stay-signed-in flag is enabled; No cancels
                                // the login.
                                public final void commandAction(Command command, Displayable displayable) {
                                    ScreenManager.getInstance().closeOverlay();

                                    if(command == yesCommand) {
                                        if(versionLink != null) {
                                            new ItemActionHandler().handle(new LinkItem(versionLink));

                                            if(!FeatureFlags.getInstance().isEnabled(FeatureFlags.FLAG_STAY_SIGNED_IN)) {
                                                SessionManager.getInstance().logout();
                                            }

                                            return;
                                        }

                                        cancelLogin();
                                        return;
                                    }

                                    cancelLogin();
                                }
                            };
                        } else {
                            // Without an update prompt, a visible progress screen only gets its
                            // back option enabled; otherwise the attempt is cleared and the
                            // accounts reloaded.
                            if(progressScreen.isShown()) {
                                progressScreen.setBackEnabled(true);
                            } else {
                                loggingIn = false;
                                Accounts.getInstance().load(true);
                            }
                        }
                    } else {
                        if(progressScreen.isShown()) {
                            progressScreen.setBackEnabled(true);
                        } else {
                            loggingIn = false;
                            Accounts.getInstance().load(true);
                        }
                    }

                    break;
                case -6:
                case -5:
                    String text = null;

                    // The server's 1234 text is used when present, else the stored expired text.
                    if(body.getChild((short) 1234) != null) {
                        text = body.getChild((short) 1234).getString();
                    } else {
                        text = stringTable.get("LoS.expired");
                    }

                    loggingIn = false;

                    new ErrorAlert(text);
                    ScreenManager.getInstance().errorShown = true;

                    break;
                case -7:
                    // Leaves full-screen mode before showing the fixed expired alert.
                    loggingIn = false;

                    ((Canvas) progressScreen).setFullScreenMode(false);
                    ((Canvas) progressScreen).repaint();

                    new ErrorAlert(stringTable.get("LoS.expired"));
                    ScreenManager.getInstance().errorShown = true;

                    break;
                case 1235:
                    text = stringTable.get("LoS.srv_down");

                    // The server's 1234 text replaces the default server-down message.
                    if(body.getChild((short) 1234) != null) {
                        text = body.getChild((short) 1234).getString();
                    }

                    new ErrorAlert(text);
                    ScreenManager.getInstance().errorShown = true;

                    break;
                default:
                    new SignInScreen(this).show(null, null);
                }
            } catch(MessageException me) {
                if(log.errorEnabled) {
                    log.error("newData: Unable to reteive mandantory attributes and elements from document. \n" + e.document.toString(), me);
                }
            } catch(Exception ex) {
                if(log.errorEnabled) {
                    log.error("newData: Unexpected exception.\n" + e.document.toString(), ex);
                }
            }
        } else if(body.getType() == 1218) {
            // An account check reply becomes a 5601 result with the status from 1220 and the
            // service key from 1217, and goes to the latest registered listener.
            if(validationListener != null) {
                try {
                    LicenseResponse result = new LicenseResponse((short) 5601, body.getChild((short) 1220).getInt(), body.getChild((short) 1217).getString());
                    validationListener.onValidationResult(result);
                } catch(Exception e1) {
                    log.error("Account validation result: " + e.document, e1);
                }
            }
        } else if(body.getType() == 1238) {
            // A license check reply becomes a 5602 result with no account key.
            if(validationListener != null) {
                try {
                    LicenseResponse result = new LicenseResponse((short) 5602, body.getChild((short) 1220).getInt(), null);
                    validationListener.onValidationResult(result);
                } catch(Exception e1) {
                    log.error("Account validation result: " + e.document, e1);
                }
            }
        }
    }

    /**
     * Communication failures only change the progress text; loggingIn stays set.
     */
    public void onReceiveFailed() {
        progressScreen.setMessage(stringTable.get("LoS.com_err"));
    }

    public void onSendFailed(OutgoingMessage msg) {
        progressScreen.setMessage(stringTable.get("LoS.com_err"));
    }

    /**
     * 6004 sends the login and loads modules, and 6005, 6009 and 6014 end the attempt with a
     * message, a sound and a 1.5 s vibration. 6007 tries the next fallback server, 6010 resends
     * the login and 6008 logs out. Other codes are only logged.
     */
    public void onStatusCode(int state) {
        if(log.infoEnabled) {
            log.info("stateChanged: " + state);
        }

        switch(state) {
        case 6004:
            // Only a server of type 76, the type a redirect creates, is saved as the stored
            // endpoint. This reads connection.pendingServer, not this class's field.
            if(connection.pendingServer.type == 76) {
                if(log.infoEnabled) {
                    log.info("*************     STORE " + connection.pendingServer.url + "   **************");
                }

                ServerLocator.saveServerUrl(connection.pendingServer);
            }

            sendLogin();

            // Resets the fallback index so a later 6007 starts again from the first server.
            serverIndex = 0;
            progressScreen.setMessage(stringTable.get("LoS.sign_in"));
            // loadModules, called next, moves phase on to 0xF7C9.
            phase = 0xF7C8;
            loadModules();

            break;
        case 6005:
        case 6009:
            if(log.infoEnabled) {
                log.info("** stateChanged: " + state);
            }

            loggingIn = false;
            progressScreen.setProgress(100);
            progressScreen.setMessage(stringTable.get("LoS.login"));
            progressScreen.show(null, null);

            // Play disconnect sound
            AlertManager.getInstance().playSound("disconnect");
            AlertManager.getInstance().vibrateFor(1500);

            break;
        case 6007:
            // The fallback list is fetched once. Each 6007 takes the next entry and queues this
            // controller so afterDelay connects to it; when the list is used up, the attempt ends
            // with a communication error. Example: with 3 servers, the fourth 6007 shows the
            // error.
            if(servers == null) {
                servers = serverLocator.findServers();
            }

            if(serverIndex < servers.length) {
                pendingServer = servers[serverIndex];
                serverIndex++;

                EventBus.getInstance().enqueue(this);
            } else {
                loggingIn = false;
                progressScreen.setProgress(100);
                progressScreen.setMessage(stringTable.get("LoS.com_err"));
                progressScreen.show(null, null);
            }

            break;
        case 6010:
            sendLogin();

            break;
        case 6008:
            SessionManager.getInstance().logout();
            break;
        case 6014:
            if(log.infoEnabled) {
                log.info("** FORCED_SIGNED_OUT");
            }

            loggingIn = false;
            progressScreen.setProgress(100);
            progressScreen.setMessage(stringTable.get("LoS.signed_out"));
            progressScreen.show(null, null);

            // Play disconnect sound
            AlertManager.getInstance().playSound("disconnect");
            AlertManager.getInstance().vibrateFor(1500);

            break;
        }
    }

    /**
     * Creates the app's singletons by calling getInstance for its side effect, preloads images and
     * starts the keep-alive. It then switches the progress animation to its final phase.
     */
    private void loadModules() {
        DeviceInfo.init();

        SessionManager.getInstance();
        CacheManager.getInstance();
        FeatureFlags.getInstance();
        ThemeManager.getInstance();
        KeyMapper.getInstance();
        Notifier.getInstance();
        ImageLoader.getInstance().preload();
        ScreenManager.getInstance();
        AlertManager.getInstance();
        SoundLibrary.getInstance();
        KeepAlive.start();

        phase = 0xF7C9;
        progressScreen.setMessage(stringTable.get("LoS.loading"));
    }

    /**
     * Builds and sends the login record. Without a logged-in profile holding a non-empty "gip"
     * user name and password, it shows setup step 1 instead and sends nothing. Otherwise it adds
     * the client and device ids and, once setup has been shown, extra fields. It also adds one
     * element per service with a payload and registers every service descriptor in handlersByType
     * for onNewData.
     */
    private void sendLogin() {
        ObjectFactory.getInstance();
        Document request = ObjectFactory.newRecord();
        Element elem = request.createElement((short) 1206);
        request.setRoot(elem);

        UserProfile currentProfile = Accounts.getInstance().account;

        Account gipAccount = currentProfile.getAccount("gip");

        // All five conditions must hold, and an empty string counts as missing.
        if(currentProfile.loggedIn && gipAccount != null && gipAccount.userName != null && gipAccount.userName.length() > 0 && gipAccount.password != null && gipAccount.password.length() > 0) {
            elem.put((short) 1205, gipAccount.userName);
            elem.put((short) 1204, CipherKey.getInstance().encrypt(gipAccount.password));
        } else {
            if(step1Screen == null) {
                step1Screen = new Step1Screen(this, "1(5)");
            }

            step1Screen.show(null, null);
            gipSetupShown = true;
            progressScreen.setBackEnabled(true);

            return;
        }

        elem.put((short) 38, 1);
        FeatureFlags.getInstance();
        elem.put((short) 1215, FeatureFlags.getClientId());
        elem.put((short) 1203, DeviceInfo.getDeviceId());
        FeatureFlags.getInstance();

        // Extra identification fields go out only after step 1 has been shown in this run, and the
        // license code only when it is valid.
        if(gipSetupShown) {
            elem.put((short) 1213, 10);
            elem.put((short) 1229, SessionManager.getInstance().getSessionId());

            DeviceInfo.init();
            elem.put((short) 1232, DeviceInfo.getProductId());

            elem.put((short) 1221, currentProfile.options.appId);
            elem.put((short) 1222, currentProfile.options.appKey);
            elem.put((short) 1227, Strings.getInstance().currentLanguage().code);
            elem.put((short) 1228, Strings.getInstance().getCountry().code);

            if(currentProfile.license.valid) {
                elem.put((short) 1237, currentProfile.license.code);
            }

            // Adds the name of every registered non-null service handler; failures to attach are
            // silently dropped.
            Enumeration e = ServiceRegistry.getInstance().services.elements();

            while(e.hasMoreElements()) {
                ServiceHandler handler = (ServiceHandler) e.nextElement();

                if(handler != null) {
                    Element payload = request.createElement((short) 1230);
                    payload.put((short) 1231, handler.getServiceName());
                    try { elem.add(payload); } catch(MessageException me) { }
                }
            }
        }

        Enumeration e = ServiceRegistry.getInstance().services.elements();

        while(e.hasMoreElements()) {
            ServiceHandler handler = (ServiceHandler) e.nextElement();
            ServiceDescriptor info = null;

            // Descriptors are registered before the disabled check, so replies for disabled
            // services still reach their handler and only their payload is left out. A later
            // descriptor with the same id replaces the earlier entry.
            if((info = handler.getDescriptor()) != null) {
                handlersByType.put(new Byte(info.id), new ServiceResult(handler, info));

                if(info.disabled) {
                    continue;
                }

                if(info.payload != null) {
                    Element payload = request.createElement((short) 1202);

                    // The payload element is attached to the root before its fields are filled. A
                    // failure is logged and the record is sent anyway.
                    try {
                        elem.add(payload);
                        payload.put((short) 1201, info.id);
                        payload.add(info.payload);
                    } catch(MessageException me) {
                        if(log.errorEnabled) {
                            log.error("sendLogin: Unable to add element for GService: " + handler, me);
                        }
                    }
                }
            }
        }

        OutgoingMessage message = new OutgoingMessage();
        message.type = 90;
        message.body = request;

        if(log.debugEnabled) {
            log.debug("sendLogin: " + message.body);
        }

        connection.send(message, this);
    }

//********************************************************
//                      Runnable
//********************************************************

    /**
     * Advances the progress bar while logging in.
     */
    public void run() {
        // Each 300 ms tick raises the bar by a step that depends on phase. In 0xF7C8 it climbs by
        // 3 and stops at 72 (0, 3, ..., 69, 72); in 0xF7C9 it climbs by 4 until at least 100, so
        // from 72 it lands exactly on 100. In any other phase it climbs by 2 to 50. A value above
        // 100 is reset to 0.
        while(loggingIn) {
            if(progress > 100) {
                progress = 0;
            }

            if(phase == 0xF7C8 && progress < 70) {
                progress += 3;
                progressScreen.setProgress(progress);
            } else if(phase == 0xF7C9 && progress < 100) {
                progress += 4;
                progressScreen.setProgress(progress);
            } else if(progress < 50) {
                progress += 2;
                progressScreen.setProgress(progress);
            }

            // Interruptions are ignored; the loop ends only when loggingIn is cleared.
            try {
                Thread.sleep(300);
            } catch(InterruptedException e) {
            }
        }
    }

    /**
     * 42 and 35 are the Canvas star and pound key codes, checked alongside -3 and -4. On the
     * progress screen the first pair logs out and the second reconnects. On the check screen the
     * first pair stops it, and the second, when offered and a result exists, advances the setup.
     */
    public void onSoftKey(int keyCode, ScreenHandler screen) {
        if(screen == progressScreen) {
            if(keyCode == 42 || keyCode == -3) {
                SessionManager.getInstance().logout();
            } else if(keyCode == 35 || keyCode == -4) {
                // Disconnecting first makes login take the connecting branch rather than reuse the
                // open connection.
                connection.disconnect();
                startLogin();
            }
        } else if(screen == checkScreen) {
            if(keyCode == 42 || keyCode == -3) {
                checkScreen.stop();
                checkScreen.finish();
            } else if((keyCode == 35 || keyCode == -4) && checkScreen.softKeys.indexOf(35) != -1 && lastResult != null) {
                // A successful or status-17 account check moves from the "msn" screen to step 4
                // ("gip"), and from "gip" to step 5, the license form.
                if(lastResult.code == 5601 && (lastResult.status == 1 || lastResult.status == 17)) {
                    if("msn".equals(lastResult.account)) {
                        if(gipScreen == null) {
                            gipScreen = new ServiceScreen(this, "gip", "4(5)");
                        }

                        gipScreen.show(msnScreen, null);
                    } else if("gip".equals(lastResult.account)) {
                        if(step5Screen == null) {
                            step5Screen = new LicenseForm(this, "5(5)");
                        }

                        step5Screen.show(null, null);
                    }
                }

                // After a license check reply, the profile is marked logged in and stored, and a
                // new login starts with loggingIn cleared.
                if(lastResult.code == 5602) {
                    loggingIn = false;

                    profile.setLoggedIn(true);
                    Accounts.getInstance().store(this, profile);

                    startLogin();
                }
            }
        }
    }

    /**
     * Shared string table, also used by the anonymous update prompt.
     */
    public static Strings getStrings() {
        return stringTable;
    }

    public void onClose() {
    }

    /**
     * Connects to pendingServer, set just before this controller was queued for a redirect or the
     * next fallback server.
     */
    public void afterDelay(Object tag) {
        connection.open();
        connection.connect(pendingServer);
    }
}
