package unnamed;

/**
 * Signs in to the IM service again 10 s after the gateway asked to retry (111).
 */
public final class SignInRetryHandler implements Task {
    private final MsnService msn;

    public SignInRetryHandler(MsnService msn) {
        this.msn = msn;
        new DelayedTaskRunner(this).scheduleAfter(10000L);
    }

    public void execute(DelayedTaskRunner runner) {
        runner.cancel();
        if (!msn.signedIn) msn.startLogin();
    }
}
