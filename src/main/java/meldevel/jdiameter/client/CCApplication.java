package meldevel.jdiameter.client;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

import org.jdiameter.api.Answer;
import org.jdiameter.api.ApplicationId;
import org.jdiameter.api.Avp;
import org.jdiameter.api.AvpDataException;
import org.jdiameter.api.AvpSet;
import org.jdiameter.api.DisconnectCause;
import org.jdiameter.api.EventListener;
import org.jdiameter.api.MetaData;
import org.jdiameter.api.Mode;
import org.jdiameter.api.Request;
import org.jdiameter.api.Session;
import org.jdiameter.api.SessionFactory;
import org.jdiameter.api.Stack;
import org.jdiameter.api.StackType;
import org.jdiameter.client.impl.StackImpl;
import org.jdiameter.client.impl.helpers.EmptyConfiguration;
import org.jdiameter.client.impl.helpers.Parameters;

/**
 * Simple Diameter user application
 *
 */
public class CCApplication {

    /**
     * Upper bound in milliseconds used by sendRequest; the wait adds one more second on top of it.
     */
    private static final int TIME_OUT = 5000;
    public static String clientHost = "localhost";
    /**
     * Built once from clientHost at class load, so a later change to clientHost does not alter
     * this URI.
     */
    public static String clientURI = "aaa://"+clientHost+":1905";
    public static String serverHost,serverURI;
    static {
        String name = "unknown";
        try { name = InetAddress.getLocalHost().getHostName(); } catch(UnknownHostException e) {}
        serverHost=name;
        // The default peer: Server at localhost, where it listens.
        serverURI="aaa://localhost:3868";
    }


    private static Stack stack;
    private static SessionFactory factory;

    public static void main(String[] args) {
        if (args!=null && args.length>0) {
            // The first argument replaces the default server URI that the peer table names.
            serverURI=args[0];
        }

        try {
            stack = new StackImpl();

        } catch (Exception e) {
            e.printStackTrace();
            // If the constructor throws, stack is still null and there is nothing to destroy.
            if (stack != null)
                stack.destroy();
            return;
        }

        try {

            factory = stack.init(new MyConfiguration());

        } catch (Exception e) {
            e.printStackTrace();
            stack.destroy();
            return;
        }

        MetaData metaData = stack.getMetaData();
        // Only a client-type stack with a positive minor version is accepted; anything else is
        // torn down before use.
        if (metaData.getStackType() != StackType.TYPE_CLIENT || metaData.getMinorVersion() <= 0) {
            stack.destroy();
            System.out.println("Incorrect driver");
            return;
        }

        // Make logging readable
        ConsoleHandler fh = new ConsoleHandler();
        fh.setLevel(Level.ALL);
        stack.getLogger().addHandler(fh);
        // Stops records from also reaching the parent handlers, so each line is printed once.
        stack.getLogger().setUseParentHandlers(false);


        try {

            // Blocks for up to 20 seconds waiting for all configured peers to connect before any
            // request is sent.
            stack.start(Mode.ALL_PEERS, 20, TimeUnit.SECONDS);

        } catch (Exception e) {
            e.printStackTrace();
            // The peer connections that start began end only with stop, so the JVM can exit.
            try {
                stack.stop(10, TimeUnit.SECONDS, DisconnectCause.REBOOTING);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            stack.destroy();
            return;
        }

        try {
            CCApplication application = new CCApplication();
            // Send Request a few times
            for (int i = 0; i < 10; i++) {
                System.out.println("Send " + i);
                Answer answer = application.sendRequest();
                // sendRequest returns null when no answer arrives; that send is skipped and the
                // remaining ones go on.
                if (answer != null)
                    application.checkAnswer(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Stop waits up to 10 seconds; destroy runs even when stop fails.
            stack.stop(10, TimeUnit.SECONDS, DisconnectCause.REBOOTING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stack.destroy();

    }

    /**
     * Sends one request and blocks this thread until its answer arrives or 6000 ms pass
     * (TIME_OUT + 1000).
     */
    private Answer sendRequest() throws Exception {

        // create event listener
        MySessionEventListener listener = new MySessionEventListener();

        // create session
        Session session = factory.getNewSession();

        // now we need request
        Request request = session.createRequest(265, ApplicationId.createByAccAppId(193, 19302), "examplerealm", "localhost");

        // create a message
        request = ccaRequest(request);

        // send it via session
        session.send(request, listener);

        long startTime = System.currentTimeMillis();

        // start waiting for answer
        try {
            // The monitor is this application object; the listener's notifyAll locks the same one,
            // so the wake-up can reach this wait.
            synchronized (this) {
                // An answer that arrived before this wait begins is seen at once, and a wake-up
                // without an answer waits on for the rest of the 6000 ms.
                long left = TIME_OUT + 1000;
                while (!listener.hasAnswer() && left > 0) {
                    wait(left);
                    left = startTime + TIME_OUT + 1000 - System.currentTimeMillis();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        long stopTime = System.currentTimeMillis();
        // Both a timeout callback and a plain wait expiry leave answer null, so both lead to the
        // null return.
        if (listener.hasAnswer()) {
            System.out.println("Processing time:" + (stopTime - startTime));
            return listener.getAnswer();
        } else {
            System.out.println("Can not find answer!");
        }

        return null;
    }

    /**
     * Fills the AVPs in place under vendor 193 and returns the same request object.
     */
    private Request ccaRequest(Request request) {
        // Subscription id
        AvpSet avpSet = request.getAvps();
        AvpSet subScr = avpSet.addGroupedAvp(553, 193, true, false);
        subScr.addAvp(555, 0, 193, true, false);
        subScr.addAvp(554, "00001000", 193, true, false, false);

        // Requested service unit
        AvpSet reqUnit = avpSet.addGroupedAvp(606, 193, true, false);
        reqUnit.addAvp(611, 2, 193, true, false);
        AvpSet reqUnitValue = reqUnit.addGroupedAvp(612, 193, true, false);
        reqUnitValue.addAvp(617, 10L, 193, true, false);

        avpSet.addAvp(485, 0, true, false);
        avpSet.addAvp(480, 1, true, false);

        avpSet.addAvp(615, 0, 193, true, false);

        // Service parameters
        AvpSet serParamType1 = avpSet.addGroupedAvp(607, 193, true, false);
        serParamType1.addAvp(608, 0, 193, true, false);
        serParamType1.addAvp(609, "510", 193, true, false, false);

        // A second grouped 607 is added beside the first rather than replacing it, so the request
        // carries two.
        AvpSet serParamType2 = avpSet.addGroupedAvp(607, 193, true, false);
        serParamType2.addAvp(608, 14, 193, true, false);
        serParamType2.addAvp(609, "20", 193, true, false, false);

        return request;
    }

    private void checkAnswer(Answer answer) throws AvpDataException {
        int commandCode = answer.getCommandCode();
        System.out.println("The answer "+commandCode+" was recived.");
        switch (commandCode) {
            // Only command 271 is examined; every other code prints a notice.
            case 271:
                Avp avp = answer.getResultCode();
                // An answer without a Result-Code is reported as not processed.
                int resultCode = avp != null ? avp.getInteger32() : 0;
                if (resultCode == 2001) {
                    AvpSet avpSet = answer.getAvps();
                    // getAvp returns null when 604 is missing, and the cost then stays 0.0.
                    Avp avp1 = avpSet.getAvp(604);
                    Iterator<Avp> it = avp1 != null ? avp1.getGrouped().iterator() : Collections.<Avp>emptyIterator();
                    double theCost = 0.0;
                    while (it.hasNext()) {
                        Avp avp2 = it.next();
                        switch (avp2.getCode()) {
                            // When several 603 entries exist, the last one wins; if none exists,
                            // the cost stays 0.0.
                            case 603:
                                theCost = avp2.getFloat64();
                                break;
                        }
                    }

                    System.out.println("The debit was successful. Result code: "+resultCode);
                    System.out.println("The "+theCost+" units being debited the users account");

                    System.out.println("****** Print AVPs ********");
                    it = avpSet.iterator();
                    while (it.hasNext()) {
                        Avp avph = it.next();
                        int avpCode = avph.getCode();
                        System.out.println("Code: " + avpCode + "| Flags: {P: " + avph.isEncrypted() + " M: " + avph.isMandatory() + " V: " + avph.isVendorId() + "}");
                    }
                } else {
                    System.out.println("This is not processed answer");
                }
                break;
            default:

                System.out.println("Unknown answer!");
        }
    }

    /**
     * Inner class so it can notify the enclosing application's monitor.
     */
    private class MySessionEventListener implements EventListener<Request, Answer> {
        /**
         * Written by the stack's callback thread and read by the waiting thread without volatile;
         * visibility rests on the shared monitor.
         */
        private Answer answer = null;

        public MySessionEventListener() {

        }


        public void receivedSuccessMessage(Request request, Answer answer) {
            // store answer
            this.answer = answer;
            // notify waiting thread
            continueProcessing();

        }


        /**
         * Only wakes the waiter; answer stays null, so hasAnswer reports false.
         */
        public void timeoutExpired(Request request) {
            // notify waiting thread
            continueProcessing();
        }

        // return true if answer received
        public boolean hasAnswer() {
            return answer != null;
        }

        public Answer getAnswer() {
            return answer;
        }


        private void continueProcessing() {
            // do something to notify waiting thread
            synchronized (CCApplication.this) {
                // Must hold the same monitor that sendRequest waits on, or notifyAll throws
                // IllegalMonitorStateException.
                CCApplication.this.notifyAll();
            }
        }

    }

    public static class MyConfiguration extends EmptyConfiguration {

        public MyConfiguration() {
            add(Parameters.Assembler, Parameters.Assembler.defValue());
            // Reads clientURI when the configuration is constructed, so changes after that have no
            // effect.
            add(Parameters.OwnDiameterURI, clientURI);
            add(Parameters.OwnRealm, "examplerealm");
            add(Parameters.OwnVendorID, 193L);
            add(Parameters.ApplicationId,
                    getInstance()
                            .add(Parameters.VendorId, 193L)
                            .add(Parameters.AuthApplId, 0L)
                            .add(Parameters.AcctApplId, 19302L));
            // The peer entry is serverURI, the command-line argument when one is given.
            add(Parameters.PeerTable,
                    getInstance()
                            .add(Parameters.PeerRating, 1)
                            .add(Parameters.PeerName, serverURI));
            // Maps the realm used in createRequest to the peer's host, so requests can be
            // routed.
            add(Parameters.RealmTable,
                    getInstance()
                            .add(Parameters.RealmEntry, ClientConfig.realmEntry("examplerealm", URI.create(serverURI).getHost(), 193L, 19302L)));
        }

    }

}
