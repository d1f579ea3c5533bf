package unnamed;

import org.junit.Test;

/** Issue 2: the real start with no gateway listening. */
public class StartTest {
    @Test
    public void noGatewayEndsOnCannotConnect() throws Exception {
        App.boot(App.freePort(), App.freePort(), null);
        App.until("cannot connect", () -> App.progressSays("LoS.com_err"));
    }
}
