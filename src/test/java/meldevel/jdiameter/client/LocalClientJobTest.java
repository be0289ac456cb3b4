/*
 * Runs LocalClient against a gateway stack on localhost:2000 in realm serverRealm that answers
 * every request with 2001. It checks the output for one 2001 result and for three 272 requests
 * logged by the gateway for a session id starting client.example;.
 */
package meldevel.jdiameter.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import gateway.ChargingGatewayStandIn;
import meldevel.jdiameter.CapturedOutput;

public class LocalClientJobTest {

    @Test(timeout = 120000)
    public void initUpdateAndTerminateAnswered() throws Exception {
        CapturedOutput output = CapturedOutput.stdout();
        // The gateway's main returns once its stack is started, before LocalClient tries to
        // connect.
        ChargingGatewayStandIn.main(new String[]{"aaa://localhost:2000", "serverRealm"});

        LocalClient.main(new String[0]);

        assertEquals(output.text(), 1, output.count("Result Code:2001"));
        assertEquals(3, output.count("Request 272 of session client.example;"));
    }
}
