package meldevel.jdiameter.client;

import java.util.Date;

import org.jdiameter.api.AvpSet;
import org.jdiameter.api.Request;

/**
 * Every builder here sends request number 0, so all requests share one number, unlike NSGprsImpl.
 */
public class SmsMessage {

    public Request createEventBaseRequest(Request request) {
        AvpSet avpSet = request.getAvps();
        // CC Request Type
        avpSet.addAvp(416, 4, true, false);
        // CC Request Number
        avpSet.addAvp(415, 0L, true, false, true);
        // Subscriber Units = GPRS
        avpSet.addAvp(258, ClientConfig.AUTH_APPLICATION_ID, true, false, true);
        // User name
        avpSet.addAvp(461, "6.32260@3gpp.org", true, false, false);
        // Subscription Id
        AvpSet groupSubId = avpSet.addGroupedAvp(443, true, false);
        // SubId Type
        groupSubId.addAvp(450, 0L, true, false, true);
        // SubID Data
        groupSubId.addAvp(444, "84900000002", true, false, true);
        // SubscriberIP, Client ID, Service Parameters
        try {
            // The same four bytes fill both AVP 6 and AVP 7.
            byte[] bt = new byte[]{-64, -88, 1, 1};
            avpSet.addAvp(6, bt, 10415, false, false);
            avpSet.addAvp(7, bt, 10415, false, false);
            avpSet.addAvp(18, "45201", 10415, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // REQUESTED_ACTION param
        AvpSet multiGroup = avpSet.addGroupedAvp(456, true, false);
        multiGroup.addAvp(439, 9L, true);
        // AUTOMATIC_CHARGE param
        avpSet.addAvp(2, 23123L, true, false, true);
        // Content
        avpSet.addAvp(30, "M-dcca", true, false, false);

        return request;
    }

    /**
     * Fills the request with the AVPs of an update message.
     */
    public Request createUpdateRequest(Request request) {
        // Diameter_Base avpset
        AvpSet avpSet = request.getAvps();
        // CC Request Type
        avpSet.addAvp(416, 2, true, false);
        // CC Request Number
        avpSet.addAvp(415, 0L, true, false, true);
        // Subscriber Units = GPRS
        avpSet.addAvp(258, ClientConfig.AUTH_APPLICATION_ID, true, false, true);
        // User name
        avpSet.addAvp(461, "6.32260@3gpp.org", true, false, false);
        // Subscription Id
        AvpSet groupSubId = avpSet.addGroupedAvp(443, true, false);
        // SubId Type
        groupSubId.addAvp(450, 0L, true, false, true);
        // SubID Data
        groupSubId.addAvp(444, "84900000002", true, false, true);
        // Timestamp
        avpSet.addAvp(55, new Date(), true, false);

        // Group 456 gets only the requested action here; the origination address goes at top
        // level.
        AvpSet multiGroup = avpSet.addGroupedAvp(456, true, false);
        // Requested action
        multiGroup.addAvp(439, 9L, true);
        // Origination address
        avpSet.addAvp(832, "84900000001", true, false, false);
        // Client IP, Client ID, Service Parameters
        try {
            byte[] bt = new byte[]{-64, -88, 1, 1};
            avpSet.addAvp(6, bt, 10415, false, false);
            avpSet.addAvp(7, bt, 10415, false, false);
            avpSet.addAvp(18, "45201", 10415, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // AUTOMATIC_CHARGE param
        avpSet.addAvp(2, 23123L, true, false, true);
        // Content
        avpSet.addAvp(30, "M-dcca", true, false, false);

        return request;
    }

    public Request createTerminalRequest(Request request) {
        // Diameter_Base avpset
        AvpSet avpSet = request.getAvps();
        // CC Request Type
        avpSet.addAvp(416, 3, true, false);
        // CC Request Number
        avpSet.addAvp(415, 0L, true, false, true);
        // Subscriber Units = GPRS
        avpSet.addAvp(258, ClientConfig.AUTH_APPLICATION_ID, true, false, true);
        // User name
        avpSet.addAvp(461, "6.32260@3gpp.org", true, false, false);
        // Timestamp
        avpSet.addAvp(55, new Date(), true, false);
        // Client IP, Client ID, Service Parameters
        try {
            byte[] bt = new byte[]{-64, -88, 1, 1};
            avpSet.addAvp(6, bt, 10415, false, false);
            avpSet.addAvp(7, bt, 10415, false, false);
            avpSet.addAvp(18, "45201", 10415, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // service specific information
        AvpSet multiGroup = avpSet.addGroupedAvp(456, true, false);
        // Requested Action
        multiGroup.addAvp(439, 9L, true);
        // Subscriber information
        AvpSet groupSubId = avpSet.addGroupedAvp(443, true, false);
        // Subscription ID Type 0=MSISDN
        groupSubId.addAvp(450, 0L, true, false, true);
        // Subscription ID Data=MSISDN number
        groupSubId.addAvp(444, "84900000002", true, false, true);
        // Origination address
        avpSet.addAvp(832, "84900000001", true, false, false);

        return request;
    }
}
