/*
 * Runs two Diameter client stacks side by side and sends one request from each. Both use the same
 * realm and server peer but have their own URI and local port range. main builds both clients,
 * then for each one calls sendRequest, which opens a new session and sends a command-271 request
 * filled in by ccaRequest; the answer goes to checkAnswer, which prints the result and the debited
 * cost. The constructor must run init before start, and stop must come last; the finally block
 * calls it for every client that was built, even after an error.
 */
package meldevel.jdiameter.client;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jdiameter.api.Answer;
import org.jdiameter.api.ApplicationId;
import org.jdiameter.api.Avp;
import org.jdiameter.api.AvpDataException;
import org.jdiameter.api.AvpSet;
import org.jdiameter.api.Configuration;
import org.jdiameter.api.DisconnectCause;
import org.jdiameter.api.Message;
import org.jdiameter.api.Mode;
import org.jdiameter.api.Request;
import org.jdiameter.api.Session;
import org.jdiameter.api.SessionFactory;
import org.jdiameter.api.Stack;
import org.jdiameter.client.impl.StackImpl;
import org.jdiameter.client.impl.helpers.EmptyConfiguration;
import org.jdiameter.client.impl.helpers.Parameters;

public class MultiCCAClient {
    /**
     * Each instance owns its own stack, so the two clients in main hold separate peer connections
     * and separate configurations.
     */
    private Stack stack = new StackImpl();

    /**
     * Set once by init in the constructor; sendRequest takes every new session from it.
     */
    private SessionFactory factory;

    public static void main(String[] args) {
        System.out.println("start");
        // A slot stays null if its constructor throws, and the null checks below skip it. So if
        // the second client fails to build, the first is still stopped in the finally block.
        MultiCCAClient[] clients = new MultiCCAClient[2];
        try {

            clients[0] = new MultiCCAClient(new ClientOneConfiguration());
            clients[1] = new MultiCCAClient(new ClientTwoConfiguration());

            for (MultiCCAClient client : clients) {
                if (client != null) {
                    // Requests go out one at a time: sendRequest blocks until the future for its
                    // answer completes, and only then does the next client send.
                    Answer answer = client.sendRequest();
                    client.checkAnswer(answer);
                }
            }

            Thread.sleep(2000);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            for (MultiCCAClient client : clients) {
                if (client != null) {
                    client.stop();
                }
            }
        }
        System.out.println("end");
    }

    private void stop() {
        stack.destroy();
    }

    /**
     * No client object is returned if init rejects the configuration or if start gives up on the
     * peers.
     */
    public MultiCCAClient(Configuration configuration) throws Exception {
        // init stack
        factory = stack.init(configuration);
        // The start waits up to 20 seconds for all configured peers to connect, and it throws if
        // they do not; the constructor then stops and destroys the stack before it fails.
        try {
            stack.start(Mode.ALL_PEERS, 20, TimeUnit.SECONDS);
        } catch (Exception e) {
            stack.stop(10, TimeUnit.SECONDS, DisconnectCause.REBOOTING);
            stack.destroy();
            throw e;
        }
    }

    private Answer sendRequest() throws Exception {
        // create session and send it
        Session session = factory.getNewSession();

        // Command code 271 under accounting application 19302 of vendor 193, addressed to realm
        // serverRealm and host server, which match the server entry in each configuration's realm
        // table.
        Request request = session.createRequest(271, ApplicationId.createByAccAppId(193, 19302), "serverRealm", "server");

        // get start time
        long startTime = System.currentTimeMillis();
        // send request
        Future<Message> future = session.send(ccaRequest(request), 6, TimeUnit.SECONDS);
        // get stop time
        long stopTime = System.currentTimeMillis();

        // The timed span covers only the send call, which returns a Future, not the wait for the
        // answer that get performs below.
        System.out.println("Processing time:" + (stopTime - startTime));

        // get has no timeout of its own; the six-second limit was given to send.
        return (Answer) future.get();
    }

    /**
     * Adds AVPs to the request's own AVP set and returns the same request object. Vendor 193 is
     * passed with most AVPs, while 485 and 480 are added without a vendor ID. Group 607 is added
     * twice, once for each type/value pair: 0 with "510" and 14 with "20".
     */
    private Request ccaRequest(Request request) {
        AvpSet avpSet = request.getAvps();
        // Subscription ID param
        AvpSet subScr = avpSet.addGroupedAvp(553, 193, true, false);
        // Subscription ID Type = End User E.164
        subScr.addAvp(555, 0, 193, true, false);
        // Subscription ID Data = 00001000
        subScr.addAvp(554, "00001000", 193, true, false, false);
        // Requested Unit
        AvpSet reqUnit = avpSet.addGroupedAvp(606, 193, true, false);
        // CC Time = 2
        reqUnit.addAvp(611, 2, 193, true, false);
        // Value digits
        AvpSet reqUnitValue = reqUnit.addGroupedAvp(612, 193, true, false);
        reqUnitValue.addAvp(617, 10L, 193, true, false);
        // CC Reguest Type = 0 - Initial Request
        avpSet.addAvp(485, 0, true, false);
        // CC Request Number = 1
        avpSet.addAvp(480, 1, true, false);
        // Origination Facility = 0
        avpSet.addAvp(615, 0, 193, true, false);
        // Service-Parameter-Info param
        AvpSet serParamType1 = avpSet.addGroupedAvp(607, 193, true, false);
        // Service-Parameter-Type
        serParamType1.addAvp(608, 0, 193, true, false);
        // Service-Parameter-Value
        serParamType1.addAvp(609, "510", 193, true, false, false);
        // Service-Parameter-Info param
        AvpSet serParamType2 = avpSet.addGroupedAvp(607, 193, true, false);
        // Service-Parameter-Type
        serParamType2.addAvp(608, 14, 193, true, false);
        // Service-Parameter-Value
        serParamType2.addAvp(609, "20", 193, true, false, false);
        return request;
    }

    private void checkAnswer(Answer answer) throws AvpDataException {
        if (answer == null) {
            System.out.println("Answer not found! error!!!");
            return;
        }
        int commandCode = answer.getCommandCode();
        System.out.println("The answer " + commandCode + " was recived.");
        switch (commandCode) {
            case 271:

                // An answer without a Result-Code, such as one with an experimental result, is
                // reported as not processed.
                Avp resultAvp = answer.getResultCode();
                int resultCode = resultAvp != null ? resultAvp.getInteger32() : 0;
                // 2001 is the Diameter success code. Any other value takes the else branch,
                // including the 0 used when Result-Code is missing.
                if (resultCode == 2001) {
                    AvpSet avpSet = answer.getAvps();
                    // The cost is read from the group AVP 604; if it is absent, the cost stays 0.
                    Avp groupAvp = avpSet.getAvp(604);
                    // Walks the members of group 604 and keeps the value of the last 603 member,
                    // read as a 64-bit float. For example, members 603=1.5 then 603=2.0 leave
                    // theCost at 2.0.
                    Iterator<Avp> iterator1 = groupAvp != null ? groupAvp.getGrouped().iterator() : Collections.<Avp>emptyIterator();
                    double theCost = 0;
                    while (iterator1.hasNext()) {
                        Avp item = iterator1.next();
                        switch (item.getCode()) {
                            case 603:
                                theCost = item.getFloat64();
                                break;
                        }
                    }
                    System.out.println("The debit was successful. Result code: " + resultCode);
                    System.out.println("The " + theCost + " units being debited the users account");
                    System.out.println("****** Print AVPs ********");
                    // Lists each top-level AVP of the answer with its flags; members of grouped
                    // AVPs are not expanded, and P is printed from isEncrypted.
                    for (Avp avpEntry : avpSet) {
                        int avpCode = avpEntry.getCode();
                        System.out.println("Code: " + avpCode + "| Flags: {P: " + avpEntry.isEncrypted() + " M: " + avpEntry.isMandatory() +
                                " V: " + avpEntry.isVendorId() + "}");
                    }
                } else
                    System.out.println("This is not processed answer");
                break;
            default:
                System.out.println("Unknown answer!");
                break;
        }
    }


    public static class ClientOneConfiguration extends EmptyConfiguration {

        public ClientOneConfiguration() {
            add(Parameters.OwnDiameterURI, "aaa://clientOne:1900");
            add(Parameters.OwnIPAddress, "localhost");
            add(Parameters.OwnRealm, "clientRealm");
            add(Parameters.OwnVendorID, 193L);
            add(Parameters.ApplicationId, getInstance().add(Parameters.VendorId, 193L).add(Parameters.AcctApplId, 19302L));
            add(Parameters.PeerTable, getInstance().add(Parameters.PeerRating, 1).add(Parameters.PeerIp, "localhost").add(Parameters.PeerLocalPortRange, "1920-1940").add(Parameters.PeerName, "aaa://server:2000"));
            add(Parameters.RealmTable, getInstance().add(Parameters.RealmEntry, ClientConfig.realmEntry("clientRealm", "clientOne", 193L, 19302L)).add(Parameters.RealmEntry, ClientConfig.realmEntry("serverRealm", "server", 193L, 19302L)));

        }
    }


    /**
     * Differs from client one only in its URI (clientTwo, port 1910), its own realm entry and
     * local port range 1950-1960, which does not overlap client one's range.
     */
    public static class ClientTwoConfiguration extends EmptyConfiguration {

        public ClientTwoConfiguration() {
            add(Parameters.OwnDiameterURI, "aaa://clientTwo:1910");
            add(Parameters.OwnIPAddress, "localhost");
            add(Parameters.OwnRealm, "clientRealm");
            add(Parameters.OwnVendorID, 193L);
            add(Parameters.ApplicationId, getInstance().add(Parameters.VendorId, 193L).add(Parameters.AcctApplId, 19302L));
            add(Parameters.PeerTable, getInstance().add(Parameters.PeerRating, 1).add(Parameters.PeerIp, "localhost").add(Parameters.PeerLocalPortRange, "1950-1960").add(Parameters.PeerName, "aaa://server:2000"));
            add(Parameters.RealmTable, getInstance().add(Parameters.RealmEntry, ClientConfig.realmEntry("clientRealm", "clientTwo", 193L, 19302L)).add(Parameters.RealmEntry, ClientConfig.realmEntry("serverRealm", "server", 193L, 19302L)));
        }
    }

}
