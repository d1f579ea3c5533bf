/*
 * Boots with a server URL on an unused port and the stub's find port, then checks the app still
 * reaches home and stores the stub's real port as server_url.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import gateway.GatewayStub;

/** The configured server is down, the find-server lookup names another. */
public class FallbackTest {
    @Test
    public void deadServerFallsBackToTheFoundOneAndRemembersIt() throws Exception {
        GatewayStub gw = new GatewayStub(0, 0);
        gw.start();
        new Peer(gw.getPort()).register("fay").close();
        App.boot(App.freePort(), gw.getFindPort(), App.profile("fay", "pw", "fay@im.example"));
        App.until("home", () -> App.screen() instanceof HomeScreen);
        assertEquals("localhost:" + gw.getPort(), App.config().getLocalProperty("server_url"));
    }
}
