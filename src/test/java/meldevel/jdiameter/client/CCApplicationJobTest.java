/*
 * Starts Server, then runs CCApplication in the same JVM. From captured standard output it checks
 * that ten 265 requests reached the server, ten answers came back, and no answer was reported
 * missing.
 */
package meldevel.jdiameter.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import meldevel.jdiameter.CapturedOutput;
import meldevel.jdiameter.server.Server;

public class CCApplicationJobTest {

    @Test(timeout = 120000)
    public void tenRequestsAnsweredByServersListener() throws Exception {
        // Capture starts before either main runs, so both programs' output lands in the copy.
        CapturedOutput output = CapturedOutput.stdout();
        Server.main(new String[0]);

        CCApplication.main(new String[0]);

        // The whole output is the failure message, so a mismatch shows everything that was
        // printed.
        assertEquals(output.text(), 10, output.count("The request 265 was recived."));
        assertEquals(10, output.count("The answer 265 was recived."));
        assertEquals(0, output.count("Can not find answer!"));
    }
}
