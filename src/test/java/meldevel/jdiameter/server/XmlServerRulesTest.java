package meldevel.jdiameter.server;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jdiameter.api.Answer;
import org.jdiameter.api.Request;
import org.junit.BeforeClass;
import org.junit.Test;

import meldevel.jdiameter.TestClient;

/**
 * Each rule through a 271 request sent to the running XmlServer.
 */
public class XmlServerRulesTest {

    /**
     * Created once in startServer and shared by all tests, including concurrent sends from several
     * threads.
     */
    private static TestClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        XmlServer.main(new String[0]);
        client = new TestClient("aaa://server:2000");
    }

    private static int resultCode(Request request) throws Exception {
        // Returns only the Result-Code, read as a signed 32-bit value.
        return client.send(request).getResultCode().getInteger32();
    }

    @Test(timeout = 30000)
    public void malformedRequestsAreRefused() throws Exception {
        Request withoutUnits = client.debitRequest("00001000", 2, 10L, "20", 1);
        // Removes Requested-Service-Unit (606, vendor 193) from an otherwise valid request; 5005
        // is expected.
        withoutUnits.getAvps().removeAvp(606, 193);
        assertEquals(5005, resultCode(withoutUnits));
        // Each of these differs from the valid request in one argument: subscription 00001001
        // expects 5241, traffic case "22" expects 5013, record type 5 expects 3001.
        assertEquals(5241, resultCode(client.debitRequest("00001001", 2, 10L, "20", 1)));
        assertEquals(5013, resultCode(client.debitRequest("00001000", 2, 10L, "22", 1)));
        assertEquals(3001, resultCode(client.debitRequest("00001000", 2, 10L, "20", 5)));
    }

    @Test(timeout = 30000)
    public void debitLargerThanTheBalanceIsRefused() throws Exception {
        // 20000 units with traffic case "21" is expected to be refused with 4241.
        assertEquals(4241, resultCode(client.debitRequest("00001000", 2, 20000L, "21", 1)));
    }

    @Test(timeout = 30000)
    public void unitTypeThreeDebitsNothing() throws Exception {
        Answer answer = client.send(client.debitRequest("00001000", 3, 10L, "20", 1));
        assertEquals(2001, answer.getResultCode().getInteger32());
        // For unit type 3, member 603 of the 604 group must be exactly 0.0, since the tolerance is
        // zero.
        assertEquals(0.0, answer.getAvps().getAvp(604).getGrouped().getAvp(603).getFloat64(), 0.0);
    }

    @Test(timeout = 60000)
    public void requestsArrivingTogetherKeepTheirOwnResults() throws Exception {
        ExecutorService senders = Executors.newFixedThreadPool(8);
        List<Future<Answer>> answers = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            // Even indexes use 00001000 and odd ones 00001001, so the expected outcome of each
            // answer follows from its index.
            Request request = client.debitRequest(i % 2 == 0 ? "00001000" : "00001001", 2, 10L, "20", 1);
            // request is a new effectively-final variable on each pass, so each lambda sends its
            // own request. With 8 threads, up to 8 sends are in flight at once.
            answers.add(senders.submit(() -> client.send(request)));
        }
        for (int i = 0; i < 16; i++) {
            // Futures are read in submission order, so answer i belongs to request i whatever
            // order the answers arrived in. Success must come with a 604 group and 5241 without
            // one.
            Answer answer = answers.get(i).get();
            assertEquals(i % 2 == 0 ? 2001 : 5241, answer.getResultCode().getInteger32());
            assertEquals(i % 2 == 0, answer.getAvps().getAvp(604) != null);
        }
        // Reached only when every assertion passed.
        senders.shutdown();
    }
}
