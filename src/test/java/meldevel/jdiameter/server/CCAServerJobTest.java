package meldevel.jdiameter.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jdiameter.api.Answer;
import org.junit.Test;

import meldevel.jdiameter.CapturedOutput;
import meldevel.jdiameter.TestClient;

public class CCAServerJobTest {

    @Test(timeout = 60000)
    public void printsTheRequestWithAvpNamesAndAnswers2001() throws Exception {
        CapturedOutput output = CapturedOutput.stdout();
        CCAServer.main(new String[0]);
        // The client is created after the server's main returns, because its constructor waits for
        // the peer to connect.
        TestClient client = new TestClient("aaa://server:3868");

        // Subscription data 00001000, unit type 2, 10 units, traffic case "20" and record type 1;
        // the unit type and units reappear below as 611 and 617.
        Answer answer = client.send(client.debitRequest("00001000", 2, 10L, "20", 1));

        assertEquals(2001, answer.getResultCode().getInteger32());
        String printed = output.text();
        assertTrue(printed, printed.contains("Request Command-Code: 271, Application-Id: 19302"));
        // Vendor 193 codes print with names, so the dictionary in use must define them under that
        // vendor.
        assertTrue(printed, printed.contains("\n  Subscription-Id (553, vendor 193):\n"
                + "    Subscription-Id-Type (555, vendor 193): 0\n"
                + "    Subscription-Id-Data (554, vendor 193): 00001000\n"));
        assertTrue(printed, printed.contains("\n  Requested-Service-Unit (606, vendor 193):\n"
                + "    CC-Time (611, vendor 193): 2\n"
                + "    Unit-Value (612, vendor 193):\n"
                + "      Value-Digits (617, vendor 193): 10\n"));
    }
}
