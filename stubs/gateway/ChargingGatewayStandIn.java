package gateway;

import org.jdiameter.api.Answer;
import org.jdiameter.api.ApplicationId;
import org.jdiameter.api.Avp;
import org.jdiameter.api.Configuration;
import org.jdiameter.api.Network;
import org.jdiameter.api.NetworkReqListener;
import org.jdiameter.api.Peer;
import org.jdiameter.api.Request;
import org.jdiameter.api.Stack;
import org.jdiameter.server.impl.StackImpl;
import org.jdiameter.server.impl.helpers.EmptyConfiguration;
import org.jdiameter.server.impl.helpers.Parameters;

/**
 * STAND-IN for the operator's online charging gateway, which cannot be had here. Not part of the
 * project: a plain jDiameter server stack that lets Client, LocalClient and TestGWDiameter run.
 * It takes its own URI and realm from its arguments, binds 127.0.0.1, serves accounting
 * application 4 under vendors 10415, 193 and 183, and answers every request with Result-Code 2001,
 * copying CC-Request-Type and CC-Request-Number when the request has them.
 *
 * Run: java -cp "target/classes:target/lib/*" gateway.ChargingGatewayStandIn aaa://localhost:3868 examplerealm
 */
public class ChargingGatewayStandIn {

    private static final long[] VENDORS = {10415L, 193L, 183L};

    public static void main(String[] args) throws Exception {
        Stack stack = new StackImpl();
        stack.init(new GatewayConfiguration(args[0], args[1]));
        final Peer localPeer = stack.getMetaData().getLocalPeer();
        stack.unwrap(Network.class).addNetworkReqListener(new NetworkReqListener() {
            public Answer processRequest(Request request) {
                Answer answer = request.createAnswer(2001);
                answer.getAvps().addAvp(Avp.ORIGIN_HOST, localPeer.getUri().getFQDN(), true, false, true);
                answer.getAvps().addAvp(Avp.ORIGIN_REALM, localPeer.getRealmName(), true, false, true);
                for (int code : new int[]{Avp.CC_REQUEST_TYPE, Avp.CC_REQUEST_NUMBER}) {
                    Avp avp = request.getAvps().getAvp(code);
                    if (avp != null) {
                        answer.getAvps().addAvp(avp);
                    }
                }
                System.out.println("Request " + request.getCommandCode() + " of session " + request.getSessionId()
                        + " answered 2001");
                return answer;
            }
        }, localPeer.getCommonApplications().toArray(new ApplicationId[0]));
        stack.start();
        System.out.println("Charging gateway stand-in " + args[0] + " of realm " + args[1] + " started");
    }

    private static class GatewayConfiguration extends EmptyConfiguration {

        GatewayConfiguration(String uri, String realm) {
            add(Parameters.OwnDiameterURI, uri);
            add(Parameters.OwnIPAddresses, getInstance().add(Parameters.OwnIPAddress, "127.0.0.1"));
            add(Parameters.OwnRealm, realm);
            add(Parameters.OwnVendorID, 10415L);
            add(Parameters.AcceptUndefinedPeer, true);
            Configuration[] applications = new Configuration[VENDORS.length];
            for (int i = 0; i < VENDORS.length; i++) {
                applications[i] = getInstance().add(Parameters.VendorId, VENDORS[i]).add(Parameters.AcctApplId, 4L);
            }
            add(Parameters.ApplicationId, applications);
        }
    }
}
