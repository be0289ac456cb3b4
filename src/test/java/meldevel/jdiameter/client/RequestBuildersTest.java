/*
 * Checks the CC-Request-Type, CC-Request-Number, service and subscription AVPs that GprsMessage,
 * NSGprsImpl and SmsMessage put on 272 requests. A client stack is initialised once with
 * CCApplication's configuration, and never started here, only so its session factory can make
 * blank requests.
 */
package meldevel.jdiameter.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.jdiameter.api.ApplicationId;
import org.jdiameter.api.AvpSet;
import org.jdiameter.api.Request;
import org.jdiameter.api.SessionFactory;
import org.jdiameter.client.impl.StackImpl;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The builders on requests made from a session of an initialised client stack.
 */
public class RequestBuildersTest {

    /**
     * Shared by every test in the class; it is set once in initStack.
     */
    private static SessionFactory factory;

    @BeforeClass
    public static void initStack() throws Exception {
        // init alone yields the session factory; no peer connection is needed to build requests.
        factory = new StackImpl().init(new CCApplication.MyConfiguration());
    }

    private static Request newRequest() throws Exception {
        // Each request comes from a new session, so any numbering seen across calls comes from the
        // builder, not the session.
        return factory.getNewSession().createRequest(272, ApplicationId.createByAccAppId(10415, 4), "serverRealm",
                "localhost");
    }

    /**
     * Checks CC-Request-Type and CC-Request-Number, that Multiple-Services-Credit-Control holds
     * serviceMember and that Subscription-Id holds its type and data.
     */
    private static void assertRequest(Request request, int type, long number, int serviceMember) throws Exception {
        AvpSet avps = request.getAvps();
        // A missing AVP fails with NullPointerException on the getter rather than with an
        // assertion message.
        assertEquals(type, avps.getAvp(416).getInteger32());
        assertEquals(number, avps.getAvp(415).getUnsigned32());
        // serviceMember is a code looked for among the members of the 456 group. For example,
        // GprsMessage has 439 on init and 446 afterwards.
        assertNotNull(avps.getAvp(456).getGrouped().getAvp(serviceMember));
        AvpSet subscription = avps.getAvp(443).getGrouped();
        assertNotNull(subscription.getAvp(450));
        assertNotNull(subscription.getAvp(444));
    }

    @Test
    public void gprsMessageNumbersOneSession() throws Exception {
        GprsMessage builder = new GprsMessage();
        // One builder makes all three requests. Numbers 0, 1, 2 show the count lives in the
        // builder instance, while types 1, 2, 3 follow the method.
        assertRequest(builder.createInitRequest(newRequest()), 1, 0, 439);
        assertRequest(builder.createUpdateRequest(newRequest()), 2, 1, 446);
        assertRequest(builder.createTerminalRequest(newRequest()), 3, 2, 446);
    }

    @Test
    public void nsGprsImplSharesItsCounterWithCreateHuwaii() throws Exception {
        NSGprsImpl builder = new NSGprsImpl();
        assertRequest(builder.createInitRequest(newRequest()), 1, 0, 437);
        assertRequest(builder.createUpdateRequest(newRequest()), 2, 1, 446);
        assertRequest(builder.createTerminalRequest(newRequest()), 3, 2, 446);
        // createHuwaii continues the same count, so after three requests it yields number 3, with
        // type 4.
        assertRequest(builder.createHuwaii(newRequest()), 4, 3, 439);
    }

    @Test
    public void smsMessageSendsNumberZero() throws Exception {
        SmsMessage builder = new SmsMessage();
        // SmsMessage gives number 0 on every call, starting with type 4 from
        // createEventBaseRequest.
        assertRequest(builder.createEventBaseRequest(newRequest()), 4, 0, 439);
        assertRequest(builder.createUpdateRequest(newRequest()), 2, 0, 439);
        assertRequest(builder.createTerminalRequest(newRequest()), 3, 0, 439);
    }
}
