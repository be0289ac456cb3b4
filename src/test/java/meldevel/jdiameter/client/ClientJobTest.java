package meldevel.jdiameter.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import gateway.ChargingGatewayStandIn;
import meldevel.jdiameter.CapturedOutput;

public class ClientJobTest {

    /**
     * Client prints nothing of its own: a peer that does not come up, or a stop that fails, is
     * printed as a stack trace.
     */
    @Test(timeout = 120000)
    public void peerComesUpAndStackStopsCleanly() throws Exception {
        ChargingGatewayStandIn.main(new String[]{"aaa://localhost:3868", "examplerealm"});
        CapturedOutput errors = CapturedOutput.stderr();

        Client.main(new String[0]);

        assertEquals("", errors.text());
    }
}
