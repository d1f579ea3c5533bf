/*
 * Boots the app with no profile against a free port nobody listens on, and waits for the
 * cannot-connect progress text.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

/** The real start with no gateway listening. */
public class StartTest {
    @BeforeClass
    public static void up() throws Exception {
        App.boot(App.freePort(), App.freePort(), null);
    }

    @Test
    public void noGatewayEndsOnCannotConnect() throws Exception {
        App.until("cannot connect", () -> App.progressSays("LoS.com_err"));
    }
}
