/*
 * Builds the bodies of the three credit-control request stages by adding AVPs to a request created
 * elsewhere and returning that same request. The three methods share one counter, so on a single
 * instance the request numbers rise by one per call: init, update, then terminal gives 0, 1 and 2.
 * Each adds its request type (1, 2 or 3), the auth application id from ClientConfig, a service
 * context id and a subscription id group.
 */
package meldevel.jdiameter.client;

import java.util.Date;

import org.jdiameter.api.AvpSet;
import org.jdiameter.api.Request;

public class GprsMessage implements Gprs {
 /**
  * Starts at -1 so the first request built gets number 0; only incremented, never reset.
  */
 private int miSequence = -1;

 public Request createInitRequest(Request req) {
  AvpSet set = req.getAvps();
  set.addAvp(416, 1, true, false);//Cc Request type
  this.miSequence++;
  set.addAvp(415, this.miSequence, true, false, true);//Request Number
  set.addAvp(258, ClientConfig.AUTH_APPLICATION_ID, true, false,true);//Auth Application Id
  set.addAvp(461, "6.32260@3gpp.org", true, false, false);//Service Context Id
  AvpSet multiGroup = set.addGroupedAvp(456, true, false);//Multi Service Credit Control
  multiGroup.addAvp(439, 9L, true); //Service identifier
  AvpSet groupSubId = set.addGroupedAvp(443, true, false);//Subscription Id
  groupSubId.addAvp(450, 0L, true, false,true); //Subscription Id type
  groupSubId.addAvp(444, "84900000000",true,false,true);//Subscription Id data
  // Vendor AVPs sit inside try: if one add throws, the trace is printed and the rest of this block
  // is skipped, but the AVPs after it are still added.
  try {
   byte[] bt= {(byte)0xC0,(byte)0xA8,1,1};
   set.addAvp(6, bt, 10415L, true, false);
   set.addAvp(7,bt,10415L,true,false);
   set.addAvp(18, "45201",10415L,false,false,false);
  } catch (Exception e) {
   e.printStackTrace();
  }
  set.addAvp(2, 23123L, true, false, true);
  set.addAvp(30, "m-dcca", true, false, false);
  return req;
 }

 public Request createUpdateRequest(Request req) {
  AvpSet set = req.getAvps();
  set.addAvp(416, 2, true, false);
  miSequence++;
  set.addAvp(415, miSequence, true, false, true);
  set.addAvp(258, ClientConfig.AUTH_APPLICATION_ID, true, false,true);
  set.addAvp(461, "6.32260@3gpp.org", true, false, false);
  AvpSet multiGroup = set.addGroupedAvp(456, true, false);
  // The update's multi-service group holds an empty 437 group and two 446 groups, one carrying 412
  // value 0 and the other 2800.
  multiGroup.addGroupedAvp(437);
  multiGroup.addAvp(439, 9L, true);
  AvpSet serviceUsed=multiGroup.addGroupedAvp(446);
  serviceUsed.addAvp(872,3L,10415L,true,false,true);
  serviceUsed.addAvp(412, 0, true, false);
  serviceUsed = multiGroup.addGroupedAvp(446);
  serviceUsed.addAvp(872,3L,10415L,true,false,true);
  serviceUsed.addAvp(412, 2800, true, false);

  AvpSet groupSubId=set.addGroupedAvp(443,true,false);
  groupSubId.addAvp(450,0L,true,false,true);
  groupSubId.addAvp(444,"84900000000",true,false,true);
  try {
   byte[] bt= {(byte)0xC0,(byte)0xA8,1,1};
   // Unlike the init request, these two vendor AVPs have the mandatory flag false.
   set.addAvp(6, bt, 10415L, false, false);
   set.addAvp(7,bt,10415L,false,false);
   set.addAvp(18, "45201",10415L,false,false,false);
  } catch (Exception e) {
   e.printStackTrace();
  }
  set.addAvp(2, 23123L, true, false, true);
  set.addAvp(30, "m-dcca", true, false, false);
  return req;
 }

 public Request createTerminalRequest(Request req) {
  AvpSet set = req.getAvps();
  set.addAvp(416, 3, true, false);
  miSequence++;
  set.addAvp(415, miSequence, true, false, true);
  set.addAvp(258, ClientConfig.AUTH_APPLICATION_ID, true, false,true);
  set.addAvp(461, "6.32260@3gpp.org", true, false, false);
  // Stamps the time at which the terminal request is built.
  set.addAvp(55, new Date(), true, false);
  try{
   set.addAvp(18, "45201",10415L,false,false,false);
  } catch (Exception e) {
   e.printStackTrace();
  }
  AvpSet multiGroup = set.addGroupedAvp(456, true, false);
  multiGroup.addAvp(439, 9L, true);
  AvpSet serviceUsed=multiGroup.addGroupedAvp(446);
  serviceUsed.addAvp(421,12222L,true,false,false);
  AvpSet groupSubId=set.addGroupedAvp(443,true,false);
  groupSubId.addAvp(450,0L,true,false,true);
  groupSubId.addAvp(444,"84900000000",true,false,true);
  // Added at top level, outside the subscription id group, with the same digits.
  set.addAvp(832,"84900000000",true,false,false);
  return req;
 }
}
