/*
 * Fills Diameter credit-control requests for a charging session, one method per request stage.
 * Each method writes AVPs into the request it is given and returns that same request. The four
 * builders put 1, 2, 3 and 4 in AVP 416, which RFC 4006 defines as initial, update, termination
 * and event. They share the miSequence counter for AVP 415, so one instance should build a
 * session's requests in the order they are sent. TestGWDiameter uses one instance for the 416=4,
 * update and terminal requests of one session.
 */
package meldevel.jdiameter.client;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.jdiameter.api.AvpSet;
import org.jdiameter.api.Request;

public class NSGprsImpl implements Gprs {
    /**
     * Starts at -1, and each builder increments it before writing it, so the first request gets
     * 415 = 0. Three builds on one instance, in the order TestGWDiameter uses them, yield 0, 1 and
     * 2. The counter is never reset and is not synchronized.
     */
    private int miSequence = -1;

    /**
     * 416 = 1 marks the initial request. The method adds a timestamp (55) from the current clock
     * and a subscription group with type 0 and the fixed number. It also adds a multi-services
     * group holding an empty 437 and 432 = 9.
     */
    public Request createInitRequest(Request request) {
        // Diameter_Base level
        AvpSet avpSet = request.getAvps();
        avpSet.addAvp(416, 1, true, false);
        miSequence++;
        avpSet.addAvp(415, miSequence, true, false, true);
        avpSet.addAvp(258, ClientConfig.AUTH_APPLICATION_ID, true, false, true);
        avpSet.addAvp(461, "6.32260@3gpp.org", true, false, false);
        avpSet.addAvp(278, 81L, true);
        avpSet.addAvp(55, new Date(), true, false);

        AvpSet groupSubId = avpSet.addGroupedAvp(443, true, false);
        groupSubId.addAvp(450, 0L, true, false, true);
        groupSubId.addAvp(444, "840000000001", true, false, true);

        AvpSet multiGroup = avpSet.addGroupedAvp(456, true, false);
        multiGroup.addGroupedAvp(437);
        multiGroup.addAvp(432, 9L, true);

        byte[] bt = new byte[]{10, -105, 9, -92};

        // requested action
        avpSet.addAvp(8, bt, true, false);

        // user name
        avpSet.addAvp(30, "m-dcca", true, false, false);
        // service information
        avpSet.addAvp(18, "45201", 10415, false, false, false);
        // AUTOMATIC_CHARGE param
        avpSet.addAvp(2, 23123, 10415, true, false);
        return request;
    }

    /**
     * 416 = 2. Here the multi-services group carries a used-unit group 446 with 412 and 414. A
     * second 446 group holding 421 is added at the top level after the vendor 10415 AVPs.
     */
    public Request createUpdateRequest(Request request) {
        // Diameter_Base level
        AvpSet avpSet = request.getAvps();
        avpSet.addAvp(416, 2, true, false);
        miSequence++;
        avpSet.addAvp(415, miSequence, true, false, true);
        avpSet.addAvp(258, ClientConfig.AUTH_APPLICATION_ID, true, false, true);
        avpSet.addAvp(461, "6.32260@3gpp.org", true, false, false);

        AvpSet groupSubId = avpSet.addGroupedAvp(443, true, false);
        groupSubId.addAvp(450, 0L, true, false, true);
        groupSubId.addAvp(444, "840000000001", true, false, true);


        AvpSet multiGroup = avpSet.addGroupedAvp(456, true, false);
        AvpSet usedService = multiGroup.addGroupedAvp(446, true, false);
        usedService.addAvp(412, 123336L, true, false);
        usedService.addAvp(414, 123346L, true, false);
        multiGroup.addAvp(432, 9, true, false);

        multiGroup.addGroupedAvp(437, true, false);


        try {
            // The address is a literal, which getByName parses without a lookup; if it threw, only
            // the stack trace is printed and the request goes out without AVP 847.
            avpSet.addAvp(847, InetAddress.getByName("100.100.100.100"), 10415, true, false);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // user name
        avpSet.addAvp(30, "m-dcca", true, false, false);
        // service information
        avpSet.addAvp(18, "45201", 10415, false, false, false);
        // AUTOMATIC_CHARGE param
        avpSet.addAvp(2, 1234567, 10415, true, false);

        AvpSet usedServices = avpSet.addGroupedAvp(446, true, false);
        usedServices.addAvp(421, 12222L, true, false);

        return request;
    }

    /**
     * 416 = 3. The used-unit group lists 414 before 412, the reverse of the update request, and
     * neither a 437 group nor a top-level 446 group is added.
     */
    public Request createTerminalRequest(Request request) {
        // Diameter_Base level
        AvpSet avpSet = request.getAvps();
        avpSet.addAvp(416, 3, true, false);
        miSequence++;
        avpSet.addAvp(415, miSequence, true, false, true);
        avpSet.addAvp(258, ClientConfig.AUTH_APPLICATION_ID, true, false, true);
        avpSet.addAvp(461, "6.32260@3gpp.org", true, false, false);
        AvpSet groupSubId = avpSet.addGroupedAvp(443, true, false);
        groupSubId.addAvp(450, 0L, true, false, true);
        groupSubId.addAvp(444, "840000000001", true, false, true);


        AvpSet multiGroup = avpSet.addGroupedAvp(456, true, false);
        AvpSet usedService = multiGroup.addGroupedAvp(446, true, false);
        usedService.addAvp(414, 123458L, true, false);
        usedService.addAvp(412, 123457L, true, false);
        multiGroup.addAvp(432, 9, true, false);

        try {
            avpSet.addAvp(847, InetAddress.getByName("100.100.100.100"), 10415, true, false);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // user name
        avpSet.addAvp(30, "m-dcca", true, false, false);
        // service information
        avpSet.addAvp(18, "45201", 10415, false, false, false);
        // AUTOMATIC_CHARGE param
        avpSet.addAvp(2, 1234567, 10415, true, false);
        return request;
    }

    /**
     * 416 = 4, plus 436 = 0. The multi-services group has 439 = 4 and a 437 group nesting 413,
     * then 445, then 447 = 2. No vendor 10415 AVPs and no AVP 30 are added.
     */
    public Request createHuwaii(Request request) {
        // Diameter_Base level
        AvpSet avpSet = request.getAvps();
        avpSet.addAvp(416, 4, true, false);
        miSequence++;
        avpSet.addAvp(415, miSequence, true, false, true);
        avpSet.addAvp(258, ClientConfig.AUTH_APPLICATION_ID, true, false, true);
        avpSet.addAvp(461, "6.32260@3gpp.org", true, false, false);
        avpSet.addAvp(436, 0, true, false);
        AvpSet groupSubId = avpSet.addGroupedAvp(443, true, false);
        groupSubId.addAvp(450, 0L, true, false, true);
        groupSubId.addAvp(444, "840000000001", true, false, true);

        AvpSet multiGroup = avpSet.addGroupedAvp(456, true, false);
        multiGroup.addAvp(439, 4L, true);
        AvpSet serviceUnitmultiGroup = multiGroup.addGroupedAvp(437, true, false);
        AvpSet ccMoney = serviceUnitmultiGroup.addGroupedAvp(413, true, false);
        AvpSet unitValue = ccMoney.addGroupedAvp(445, true, false);
        unitValue.addAvp(447, 2L);


        return request;
    }

}
