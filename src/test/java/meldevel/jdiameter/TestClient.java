package meldevel.jdiameter;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.jdiameter.api.Answer;
import org.jdiameter.api.ApplicationId;
import org.jdiameter.api.AvpSet;
import org.jdiameter.api.Mode;
import org.jdiameter.api.Request;
import org.jdiameter.api.Session;
import org.jdiameter.api.SessionFactory;
import org.jdiameter.api.Stack;
import org.jdiameter.client.impl.StackImpl;
import org.jdiameter.client.impl.helpers.EmptyConfiguration;
import org.jdiameter.client.impl.helpers.Parameters;

import meldevel.jdiameter.client.ClientConfig;

/**
 * A client stack of the tests' own that sends debit requests (vendor 193, application 19302) to
 * one server of realm serverRealm at 127.0.0.1.
 */
public class TestClient {

    private final Stack stack = new StackImpl();

    private final SessionFactory factory;

    private final String serverHost;

    public TestClient(String serverUri) throws Exception {
        serverHost = URI.create(serverUri).getHost();
        factory = stack.init(new Configuration(serverUri, serverHost));
        // Blocks up to 20 seconds for all peers to connect, so the server must already be
        // listening.
        stack.start(Mode.ALL_PEERS, 20, TimeUnit.SECONDS);
    }

    /**
     * A 271 request with the AVPs that MultiCCAClient sends, its values given here.
     */
    public Request debitRequest(String subscriptionData, int unitType, long units, String trafficCase,
            int recordType) throws Exception {
        // Each call opens a new session, so each request carries its own session id. send later
        // uses that id.
        Request request = factory.getNewSession().createRequest(271, ApplicationId.createByAccAppId(193, 19302),
                "serverRealm", serverHost);
        AvpSet avpSet = request.getAvps();
        // In the calls below, 193 is the vendor, followed by mandatory true and protected false.
        // For string values, the final false stores the string as UTF8 rather than as octets.
        AvpSet subScr = avpSet.addGroupedAvp(553, 193, true, false);
        subScr.addAvp(555, 0, 193, true, false);
        subScr.addAvp(554, subscriptionData, 193, true, false, false);
        // unitType goes directly into the 606 group. units sits one level deeper, as 617 inside a
        // nested 612 group.
        AvpSet reqUnit = avpSet.addGroupedAvp(606, 193, true, false);
        reqUnit.addAvp(611, unitType, 193, true, false);
        reqUnit.addGroupedAvp(612, 193, true, false).addAvp(617, units, 193, true, false);
        // 485 and 480 are given no vendor, so they are vendor 0 AVPs; recordType goes into 480.
        avpSet.addAvp(485, 0, true, false);
        avpSet.addAvp(480, recordType, true, false);
        avpSet.addAvp(615, 0, 193, true, false);
        // 607 is added twice, each time as a group of 608 and 609: first with 0 and "510", then
        // with 14 and trafficCase.
        AvpSet provider = avpSet.addGroupedAvp(607, 193, true, false);
        provider.addAvp(608, 0, 193, true, false);
        provider.addAvp(609, "510", 193, true, false, false);
        AvpSet traffic = avpSet.addGroupedAvp(607, 193, true, false);
        traffic.addAvp(608, 14, 193, true, false);
        traffic.addAvp(609, trafficCase, 193, true, false, false);
        return request;
    }

    public Answer send(Request request) throws Exception {
        // The session is opened with the request's own id, so the request is sent under the
        // session it was created in.
        Session session = factory.getNewSession(request.getSessionId());
        // get() blocks on the future for the reply, which is cast to Answer.
        return (Answer) session.send(request, 10, TimeUnit.SECONDS).get();
    }

    private static class Configuration extends EmptyConfiguration {

        Configuration(String serverUri, String serverHost) {
            add(Parameters.OwnDiameterURI, "aaa://testclient:1995");
            add(Parameters.OwnRealm, "clientRealm");
            add(Parameters.OwnVendorID, 193L);
            // Declares the same vendor 193 and accounting application 19302 that debitRequest
            // uses.
            add(Parameters.ApplicationId, getInstance().add(Parameters.VendorId, 193L).add(Parameters.AcctApplId, 19302L));
            // The peer is named by serverUri but given the address 127.0.0.1.
            add(Parameters.PeerTable, getInstance().add(Parameters.PeerRating, 1).add(Parameters.PeerIp, "127.0.0.1")
                    .add(Parameters.PeerName, serverUri));
            // The realm entry is given the realm, host, vendor and application id that
            // debitRequest targets.
            add(Parameters.RealmTable, getInstance()
                    .add(Parameters.RealmEntry, ClientConfig.realmEntry("serverRealm", serverHost, 193L, 19302L)));
        }
    }
}
