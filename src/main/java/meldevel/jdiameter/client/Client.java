/*
 * Runs a Diameter client stack through its lifecycle: main creates the stack, initialises it with
 * MyConfiguration to get the session factory, checks that the stack reports the client type,
 * raises logging, starts the stack and then stops and destroys it. Each setup failure prints its
 * trace, releases the stack where one exists and returns. sendGprsRequest uses the shared factory
 * to open one session and send NSGprsImpl's init request. Only when that answer's result code is
 * 2001 does it send an update and a terminal request on the same session, waiting for each answer.
 */
package meldevel.jdiameter.client;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

import org.jdiameter.api.Answer;
import org.jdiameter.api.ApplicationId;
import org.jdiameter.api.DisconnectCause;
import org.jdiameter.api.Message;
import org.jdiameter.api.MetaData;
import org.jdiameter.api.Mode;
import org.jdiameter.api.Request;
import org.jdiameter.api.Session;
import org.jdiameter.api.SessionFactory;
import org.jdiameter.api.Stack;
import org.jdiameter.api.StackType;
import org.jdiameter.client.impl.StackImpl;
import org.jdiameter.client.impl.helpers.EmptyConfiguration;
import org.jdiameter.client.impl.helpers.Loggers;
import org.jdiameter.client.impl.helpers.Parameters;

/**
 * Simple Diameter user application
 *
 */
public class Client {

    public static String clientHost = "localhost";
    /**
     * MyConfiguration reads this as the stack's own Diameter URI.
     */
    public static String clientURI = "aaa://peer-a.example";

    /**
     * Static, so main and sendGprsRequest share the same stack and factory; factory stays null
     * until init succeeds.
     */
    private static Stack stack;
    private static SessionFactory factory;

    public static void main(String[] args) {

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
        // Any other stack type, or a minor version of zero or below, is destroyed here before
        // start is ever called.
        if (metaData.getStackType() != StackType.TYPE_CLIENT || metaData.getMinorVersion() <= 0) {
            stack.destroy();
            System.out.println("Incorrect driver");
            return;
        }

        // Opens the stack logger to every level. The console handler below also passes every
        // level, and turning off parent handlers keeps each record from being printed a second
        // time by the root logger's handler.
        Loggers.Stack.logger().setLevel(Level.ALL);

        // Make logging readable
        ConsoleHandler fh = new ConsoleHandler();
        fh.setLevel(Level.ALL);
        stack.getLogger().addHandler(fh);
        stack.getLogger().setUseParentHandlers(false);


        try {

            // ANY_PEER asks start to be satisfied by a connected peer from the table, within the
            // 20-second bound; a failure lands in the catch below.
            stack.start(Mode.ANY_PEER, 20, TimeUnit.SECONDS);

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

        // Normal shutdown: a failing stop is only printed, and destroy still runs afterwards.
        try {
            stack.stop(10, TimeUnit.SECONDS, DisconnectCause.REBOOTING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stack.destroy();

    }

    /**
     * Nothing is caught here, so anything thrown by send, get or the request builders goes to the
     * caller.
     */
    private void sendGprsRequest() throws Exception {
        // create session
        Session session = factory.getNewSession();

        // now we need request
        Request request = session.createRequest(272, ApplicationId.createByAccAppId(10415, 4), "peer-a.example", "localhost");
        // One NSGprsImpl object builds all three requests of this session.
        NSGprsImpl gprsMessage = new NSGprsImpl();
        request = gprsMessage.createInitRequest(request);
        // send it via session
        Future<Message> future = session.send(request);
        // get() has no time limit and blocks until the stack completes the future; the cast
        // assumes the completed message is an answer.
        Answer response = (Answer) future.get();
        // The Result-Code is read as a 32-bit integer; any value other than 2001 is printed and
        // ends the exchange.
        int initResultCode=response.getResultCode().getInteger32();

        System.out.println("Result Code:" + initResultCode);
        if (initResultCode==2001) {
            // Send Update SCR
            request = session.createRequest(272, ApplicationId.createByAccAppId(10415, 4), "www.peer-b.example", "10.151.247.30");
            request = gprsMessage.createUpdateRequest(request);
            future = session.send(request);
            response = (Answer) future.get();

            // Send Terminal SCR
            request = session.createRequest(272, ApplicationId.createByAccAppId(10415, 4), "www.peer-b.example", "10.151.247.30");
            response = (Answer) future.get();
            request = gprsMessage.createTerminalRequest(request);
            future = session.send(request);
            response = (Answer) future.get();

        }
    }

    /**
     * Each add sets one stack parameter, and the nested getInstance calls build the
     * sub-configurations for the application id, the single peer and the realm entry.
     */
    public static class MyConfiguration extends EmptyConfiguration {

        public MyConfiguration() {
            add(Parameters.Assembler, Parameters.Assembler.defValue());
            add(Parameters.OwnDiameterURI, clientURI);
            add(Parameters.OwnProductName, "SCAP Client");
            add(Parameters.OwnRealm, "mobicents.org");
            add(Parameters.OwnVendorID, 193L);
            add(Parameters.ApplicationId,
                    getInstance()
                            .add(Parameters.VendorId, 193L)
                            .add(Parameters.AuthApplId, 0L)
                            .add(Parameters.AcctApplId, 4L));
            // The one peer, rating 1, is localhost port 3868, the connection that start works
            // with.
            add(Parameters.PeerTable,
                    getInstance()
                            .add(Parameters.PeerRating, 1)
                            .add(Parameters.PeerName, "aaa://localhost:3868"));
            // Binds examplerealm to localhost for vendor 10415 and application 4, the same pair
            // that sendGprsRequest's ApplicationId uses.
            add(Parameters.RealmTable,
                    getInstance()
                            .add(Parameters.RealmEntry, ClientConfig.realmEntry("examplerealm", "localhost", 10415L, 4L)));
        }

    }

}
