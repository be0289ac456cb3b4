/*
 * Runs one Diameter client against a single configured server. It builds and starts a stack, loads
 * an AVP dictionary, then sends command 265 with a user name and password on one session. If that
 * succeeds, it runs a three-request charging exchange through NSGprsImpl, then sends command 274
 * on the same session. The stack and session factory are static fields set in main, and
 * sendGprsRequest reads the factory, so init must finish before any request is built. Failures
 * before the requests destroy the stack and return; the end of main stops the stack and then
 * destroys it.
 */
package meldevel.jdiameter.client;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

import org.jdiameter.api.Answer;
import org.jdiameter.api.ApplicationId;
import org.jdiameter.api.DisconnectCause;
import org.jdiameter.api.EventListener;
import org.jdiameter.api.Message;
import org.jdiameter.api.MetaData;
import org.jdiameter.api.Mode;
import org.jdiameter.api.Request;
import org.jdiameter.api.Session;
import org.jdiameter.api.SessionFactory;
import org.jdiameter.api.Stack;
import org.jdiameter.api.StackType;
import org.jdiameter.client.api.IMessage;
import org.jdiameter.client.impl.StackImpl;
import org.jdiameter.client.impl.helpers.EmptyConfiguration;
import org.jdiameter.client.impl.helpers.Loggers;
import org.jdiameter.client.impl.helpers.Parameters;

import meldevel.jdiameter.message.AvpDictionary;
import meldevel.jdiameter.message.MessageUtil;

public class TestGWDiameter {

    private static final int TIME_OUT = 5000;
    public static String clientHost = "localhost";
    /**
     * Own URI for the client; serverHost and serverURI are filled by the static block below, and
     * main may replace serverURI with its first argument.
     */
    public static String clientURI = "aaa://peer5.charging.example";
    public static String serverHost;
    public static String serverURI;
    private static Stack stack;
    private static SessionFactory factory;

    static {
        String name = "unknown";
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // keep the default name
        }

        serverHost = name;
        serverURI = "aaa://" + serverHost + ":2000";
    }

    public static void main(String[] args) {
        // Must run before MyConfiguration is built, because that configuration reads serverURI for
        // both its peer table and its realm entry.
        if (args != null && args.length > 0)
            serverURI = args[0];

        // initialize stack
        try {
            stack = new StackImpl();

        } catch (Exception e) {
            // If construction fails, stack is still null here and there is nothing to destroy.
            e.printStackTrace();
            if (stack != null)
                stack.destroy();
            return;
        }
        try {
            // init returns the session factory; on failure the stack is destroyed without stop, as
            // start has not run.
            factory = stack.init(new MyConfiguration());
        } catch (Exception e) {
            e.printStackTrace();
            stack.destroy();
            return;
        }

        MetaData metaData = stack.getMetaData();
        // Proceeds only with a client-type stack whose minor version is above 0; otherwise the
        // stack is destroyed and main returns.
        if (metaData.getStackType() != StackType.TYPE_CLIENT || metaData.getMinorVersion() <= 0) {
            stack.destroy();
            System.out.println("Incorrect driver");
            return;
        }

        Loggers.Stack.logger().setLevel(Level.ALL);

        ConsoleHandler fh = new ConsoleHandler();
        fh.setLevel(Level.ALL);
        stack.getLogger().addHandler(fh);
        // With parent handlers off, records from the stack logger go only to the console handler
        // added here at level ALL, not also to the root logger's handlers.
        stack.getLogger().setUseParentHandlers(false);
        // start
        try {
            // Waits up to 20 seconds for every peer in the peer table, which here holds only the
            // server.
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

        // Load dictionary
        try {
            // A dictionary that fails to load is only printed; the requests below still go out.
            AvpDictionary.INSTANCE.loadDictionary("configuration/dictionary.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            TestGWDiameter application = new TestGWDiameter();
            Session session = factory.getNewSession();

            // Login
            Request requestLogin = session.createRequest(265, ApplicationId.createByAccAppId(10415l, 4l), "charging.example", "peer1.charging.example");
            requestLogin.getAvps().addAvp(1, "demo_user", true, false, false);
            requestLogin.getAvps().addAvp(2, "PASSWORD_PLACEHOLDER", true, false, true);
            Future<Message> future = session.send(requestLogin);
            // Waits with no timeout. A missing answer or one without Result-Code makes the
            // following lines throw into the catch below, which also skips the logout request.
            Answer response = (Answer) future.get();
            System.out.println("-----------LOGIN ANSWER-------");
            System.out.println(MessageUtil.messageToString((IMessage) response));
            System.out.println("-------------------------------------------");

            int iResultCode = response.getResultCode().getInteger32();
            // Only 2001 runs the charging exchange; the logout request is sent whatever the login
            // result.
            if (iResultCode == 2001) {
                // Send Message
                long startTime = System.currentTimeMillis();
                System.out.println("StartTime:" + startTime);
                // The loop runs once; each pass opens its own session inside sendGprsRequest.
                for (int i = 0; i < 1; i++) {
                    application.sendGprsRequest();
                }
                System.out.println(
                        "EndTime:" + System.currentTimeMillis() + "__TotalTime:" + (System.currentTimeMillis() - startTime));
            }

            // Logout
            Request requestLogout = session.createRequest(274, ApplicationId.createByAccAppId(10415l, 4l), "charging.example", "peer1.charging.example");
            // Logout is created from the login session rather than a new one.
            Future<Message> logoutFuture = session.send(requestLogout);
            Answer logoutResponse = (Answer)logoutFuture.get();
            System.out.println("-----------LOGOUT ANSWER-------");
            System.out.println(MessageUtil.messageToString((IMessage) logoutResponse));
            System.out.println("-------------------------------------------");
            iResultCode = response.getResultCode().getInteger32();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // stop disconnects the peers, waiting up to 10 seconds, before destroy releases the
            // stack.
            stack.stop(10, TimeUnit.SECONDS, DisconnectCause.REBOOTING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stack.destroy();
    }

    /**
     * Sends three command-272 requests on one fresh session: a 416=4 request, then an update, then
     * a terminal request. All three are built by the same NSGprsImpl, so AVP 415 counts 0, 1, 2. A
     * first answer other than 2001 ends the method before the other two are sent.
     */
    private void sendGprsRequest() throws Exception {
        Session session = factory.getNewSession();
        Request request = session.createRequest(272, ApplicationId.createByAccAppId(10415l, 4l), "charging.example", "peer1.charging.example");
        NSGprsImpl gprsMessage = new NSGprsImpl();
        // ***********************************INIT message

        Request req = gprsMessage.createHuwaii(request);
        // Removes AVP 293 (Destination-Host) from the first request only; the update and terminal
        // requests keep it.
        req.getAvps().removeAvp(293);
        // send and wait for answer...
        Future<Message> future = session.send(req);
        Answer response = (Answer) future.get();
        System.out.println("-------------------------------------------");
        System.out.println(MessageUtil.messageToString((IMessage) response));
        System.out.println("-------------------------------------------");

        // Throws if the answer has no Result-Code; main's catch prints it and skips to logout.
        int iResultCode = response.getResultCode().getInteger32();
        // Check result code
        if (iResultCode != 2001)
            return;


        // ***********************************UPDATE message
        request = session.createRequest(272, ApplicationId.createByAccAppId(10415l, 4l), "charging.example", "peer1.charging.example");
        // The update answer's result code is not checked; the terminal request is sent whatever it
        // is.
        future = session.send(gprsMessage.createUpdateRequest(request));
        response = (Answer) future.get();
        System.out.println(MessageUtil.messageToString((IMessage) response));
        System.out.println("-------------------------------------------");
        // ***********************************TERMINAL message
        request = session.createRequest(272, ApplicationId.createByAccAppId(10415l, 4l), "charging.example", "peer1.charging.example");
        response = (Answer) future.get();
        future = session.send(gprsMessage.createTerminalRequest(request));
        response = (Answer) future.get();
        System.out.println(MessageUtil.messageToString((IMessage) response));
        System.out.println("-------------------------------------------");
    }

    /**
     * Reads clientURI and serverURI when constructed, so main must settle serverURI first. The
     * realm table maps charging.example to the host part of serverURI with vendor 10415 and
     * application 4, the IDs the requests use, while the client's own vendor ID is 183.
     */
    public static class MyConfiguration extends EmptyConfiguration {

        public MyConfiguration() {
            add(Parameters.Assembler, Parameters.Assembler.defValue());
            add(Parameters.OwnDiameterURI, clientURI);
            add(Parameters.OwnProductName, "INGate");
            add(Parameters.OwnRealm, "charging.example");
            add(Parameters.OwnVendorID, 183L);
            add(Parameters.ApplicationId, getInstance().add(Parameters.VendorId, 183L).add(Parameters.AuthApplId, 0L).add(Parameters.AcctApplId, 4L));
            add(Parameters.PeerTable, getInstance().add(Parameters.PeerRating, 1).add(Parameters.PeerName, serverURI));
            add(Parameters.RealmTable, getInstance().add(Parameters.RealmEntry, ClientConfig.realmEntry("charging.example", URI.create(serverURI).getHost(), 10415L, 4L)));

        }
    }

    /**
     * Keeps the answer from the success callback and, on either callback, wakes every thread
     * waiting on the enclosing TestGWDiameter instance.
     */
    private class MySessionEventListener implements EventListener<Request, Answer> {

        /**
         * Stays null after a timeout, so hasAnswer tells a delivered answer from an expired one.
         */
        private Answer answer = null;

        public void receivedSuccessMessage(Request request, Answer answer) {
            this.answer = answer;
            continueProcessing();
        }

        public void timeoutExpired(Request request) {
            continueProcessing();
        }

        public boolean hasAnswer() {
            return answer != null;
        }

        public Answer getAnswer() {
            return answer;
        }

        private void continueProcessing() {
            // notifyAll needs the monitor of the object it notifies, so the block locks the outer
            // instance.
            synchronized (TestGWDiameter.this) {
                TestGWDiameter.this.notifyAll();
            }
        }
    }
}
