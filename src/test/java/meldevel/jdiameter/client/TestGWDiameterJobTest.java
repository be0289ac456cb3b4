package meldevel.jdiameter.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import gateway.ChargingGatewayStandIn;
import meldevel.jdiameter.CapturedOutput;

public class TestGWDiameterJobTest {

    @Test(timeout = 120000)
    public void gatewaySessionPrintsEveryAnswer() throws Exception {
        CapturedOutput output = CapturedOutput.stdout();
        ChargingGatewayStandIn.main(new String[]{"aaa://peer1.charging.example:3868", "charging.example"});

        TestGWDiameter.main(new String[]{"aaa://localhost:3868"});

        String printed = output.text();
        // The banner line must be followed directly by MessageUtil's header for the answer.
        assertTrue(printed, printed.contains("-----------LOGIN ANSWER-------\nAnswer Command-Code: 265"));
        assertEquals(3, output.count("Answer Command-Code: 272"));
        assertTrue(printed.contains("-----------LOGOUT ANSWER-------\nAnswer Command-Code: 274"));
        // Five, because login, the three 272 answers and logout each carry 2001, printed at the
        // top indent.
        assertEquals(5, output.count("  Result-Code (268, vendor 0): 2001\n"));
        for (int number = 0; number < 3; number++) {
            // The gateway copies CC-Request-Number from each request into its answer, so numbers
            // 0, 1 and 2 must all appear.
            assertTrue(printed.contains("  CC-Request-Number (415, vendor 0): " + number + "\n"));
        }
    }

    /**
     * With no peer at the URI given, the start fails after 20 seconds and the client's own JVM
     * must then end.
     */
    @Test(timeout = 120000)
    public void withoutItsPeerTheClientEnds() throws Exception {
        // The client runs in a separate JVM so its ending can be observed without ending the test
        // JVM. All its output is discarded.
        Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), TestGWDiameter.class.getName(), "aaa://localhost:3999")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

        // waitFor returns false if the process is still running after 60 seconds. destroyForcibly
        // runs either way, so no client process is left behind when the assertion fails.
        boolean ended = client.waitFor(60, TimeUnit.SECONDS);
        client.destroyForcibly();
        assertTrue(ended);
    }
}
