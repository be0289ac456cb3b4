package meldevel.jdiameter.server;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jdiameter.api.Answer;
import org.jdiameter.api.ApplicationId;
import org.jdiameter.api.Avp;
import org.jdiameter.api.AvpDataException;
import org.jdiameter.api.AvpSet;
import org.jdiameter.api.DisconnectCause;
import org.jdiameter.api.Network;
import org.jdiameter.api.NetworkReqListener;
import org.jdiameter.api.Request;
import org.jdiameter.api.Stack;
import org.jdiameter.server.impl.StackImpl;
import org.jdiameter.server.impl.helpers.XMLConfiguration;

public class XmlServer {
	private Stack stack;

	private static final String MSISDN = "00001000";

	private static final String IMSI = "00001000";

	public static void main(String[] args) {
		XmlServer server = new XmlServer();
		// The hook runs stop when the JVM exits, so the stack is shut down even on Ctrl-C.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.stop();
			}
		});
		server.start();
	}

	public XmlServer() {
		try {
			this.stack = new StackImpl();
			this.stack.init(new XMLConfiguration(XmlServer.class.getResourceAsStream("/META-INF/diameter-server.xml")));

			if (this.stack.isWrapperFor(Network.class)) {
				Network netWork = this.stack.unwrap(Network.class);
				// Only requests for this accounting application reach the listener.
				netWork.addNetworkReqListener(createRequestListener(), ApplicationId.createByAccAppId(193L,19302));
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.stack.destroy();
			throw new IllegalStateException("The stack could not be initialised");
		}
	}

	private void start() {
		try {
			this.stack.start();
		} catch (Exception e) {
			e.printStackTrace();
			this.stack.destroy();
		}
	}

	private void stop() {
		try {
			// Waits at most 10 seconds for the stack to stop.
			this.stack.stop(10, TimeUnit.SECONDS, DisconnectCause.REBOOTING);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when stop throws, so the stack is always destroyed on shutdown.
		this.stack.destroy();
	}

	/**
	 * Static and mutable: every debit lowers it for all later requests until the process restarts.
	 */
	private static double BALANCE = 10000.00;

	private static double RESERVED_AMOUNT = 00.00;

	private final static int CURRENCY_ID = 978;

	private final static int END_USER_MSISDN = 0;

	private final static double TARIFF_RATE = 0.97;

	// error codes
	private int resultCode = 2001;

	// request data
	private int accountingRecordType; // accounting message type - event, start,
	// interim or stop

	private int requestedAction; // requested action (debit, credit, balance check or price enquiry)

	private String sessionId;

	// subscription identifier
	private int subscrIdType = -1; // type of subscription identifier

	private String subscrIdData; // subscription data, associated to type of
	// subscription identifier

	// granted units
	private int unitType; // type of the units contained within the Unit-Value

	private long unitValue; // number of units to debit from account

	// Service-information AVP
	private AvpSet serviceInfoAvps;

	private String serviceProviderId;

	private String trafficCase;

	// One thread: the request data above is held in fields, so requests are handled one at a time.
	private ExecutorService answerTaskExecutor = Executors.newSingleThreadExecutor();
	private NetworkReqListener createRequestListener() {
		return new NetworkReqListener() {
			public Answer processRequest(final Request request) {
				System.out.println("The request " + request.getCommandCode() + " was recived.");
				answerTaskExecutor.execute(new Runnable() {

					public void run() {
						Answer answer = null;
						int commandCode = request.getCommandCode();
						System.out.println(commandCode);
						switch (commandCode) {
						case 271: {
							// Accounting-Request
							try {
								Avp debitAnswerAvp = null;
								AvpSet debitedAmount = null;
								// each request starts from a successful result
								resultCode = 2001;
								System.out.println("Before Debit: " + MSISDN + ". Balance: " + BALANCE);

								if (unpackAccountingRequest(request)) {
									if (verifyAccountingRequest()) {
										// account of peer is correct and it is
										// possible to create answer
										debitAnswerAvp = createAccountingAnswerAvps(request);
										if (debitAnswerAvp != null) {
											debitedAmount = debitAnswerAvp.getGrouped();
											debitedAmount.addAvp(request.getAvps().getAvp(606));
										}
									}
								}
								
								System.out.println("Before Debit: " + MSISDN + ". Balance: " + BALANCE);
								
								// debitedAmount is non-null whenever debitAnswerAvp is, so the
								// second test cannot throw.
								if (debitAnswerAvp != null && (debitedAmount.getAvp(603)) != null)
									System.out.println("After Debit: "
											+ (debitedAmount.getAvp(603)).getFloat64() + ". AVP: "
											+ BALANCE);
								answer = request.createAnswer(resultCode);
								if (debitAnswerAvp != null) {
									answer.getAvps().addAvp(debitAnswerAvp);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
							break;
						default:
							break;
						}

						if (answer != null) {
							try {
								// The answer goes out through a session created for the request's
								// Session-Id, since it is no longer returned from processRequest.
								stack.getSessionFactory().getNewSession(request.getSessionId())
										.send(answer);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				});
				// The answer is built and sent on the executor thread, so this listener returns at
				// once without an answer of its own.
				return null;
			}
		};

	}

	/**
	 * Unpack data from request to local variables
	 * 
	 * @param request
	 * @return false if some mandatory avp is missing and therefore answer will
	 *         have error code
	 */
	private boolean unpackAccountingRequest(Request request) {
		try {
			sessionId = this.getSessionId(request);
			System.out.println("UnpackAccountingRequest: sessionId: " + sessionId);

			accountingRecordType = getAccountingRecordType(request);
			System.out.println("UnpackAccountingRequest: accountingRecordType: " + accountingRecordType);

			// Read only to require its presence. A missing Accounting-Record-Number fails the
			// request with 5005.
			int accountingRecordNumber = getAccountingRecordNumber(request);
			System.out.println("UnpackAccountingRequest: accountingRecordNumber: " + accountingRecordNumber);

			requestedAction = getRequestedAction(request);
			System.out.println("UnpackAccountingRequest: requestedAction: " + requestedAction);

			AvpSet subscrGroup = getSubscriptionIDGroup(request);
			subscrIdType = getSubscriptionIDType(subscrGroup);
			System.out.println("UnpackAccountingRequest: subscrIdType: " + subscrIdType);

			subscrIdData = getSubscriptionIDData(subscrGroup);
			System.out.println("UnpackAccountingRequest: subscrIdData: " + subscrIdData);

			AvpSet unitGroup = getRequestedServiceUnitGroup(request);
			// Positions are fixed: index 0 is the unit type, and index 1 is the grouped unit value
			// whose first AVP is read as a 64-bit count.
			unitType = unitGroup.getAvpByIndex(0).getInteger32();
			System.out.println("UnpackAccountingRequest: unitType: " + unitType);

			AvpSet unitValueGroup = unitGroup.getAvpByIndex(1).getGrouped();
			System.out.println("UnpackAccountingRequest: unitValue avp code: " + unitValueGroup.getAvpByIndex(0).getCode());
			unitValue = unitValueGroup.getAvpByIndex(0).getInteger64();
			System.out.println("UnpackAccountingRequest: unitValue: " + unitValue);

			// unpacking service info
			serviceInfoAvps = getServiceInfoAvps(request);

			serviceProviderId = getServiceProviderId();
			System.out.println("UnpackAccountingRequest: serviceProviderId: " + serviceProviderId);

			trafficCase = getTrafficCase();
			System.out.println("UnpackAccountingRequest: trafficCase: " + trafficCase);

			return true;
		} catch (Exception e) {
			// Any exception while unpacking, including a wrong AVP type or a missing sub-AVP
			// index, is reported as 5005.
			e.printStackTrace();
			System.err.println("UnpackAccountingRequest: mandatory avp is not found!");
			resultCode = 5005;
			// sends Result-Code = 5005; "Missing AVP"
			return false;
		}
	}

	/**
	 * Verification of unpacked parameters
	 * 
	 * @return false if answer must to have error code (authorization failed)
	 */
	private boolean verifyAccountingRequest() {

		// TODO - check existence session with received session Id

		// check session id
		if (sessionId == null) {
			System.err.println("VerifyAccountingRequest: valid SessionId not found");
			resultCode = 5002;
			// sends Result-Code = 5002;'Unknown Session Id'
			return false;
		}

		// check accounting record types
		if (accountingRecordType < 1
				|| accountingRecordType > 4) {
			System.err.println("VerifyAccountingRequest: AccountingRecordType out-of-bounds");
			resultCode = 3001;
			// sends Result-Code = 3001; "Command Unsupported"
			return false;
		}

		// check type of subscription identifier and correctness of data
		if (END_USER_MSISDN != subscrIdType || !MSISDN.equals(subscrIdData)) {
			System.err.println("VerifyAccountingRequest: invalid SubscriptionID." + " Account in SCAP Acr NOT found");
			resultCode = 5241;
			// sends Result-Code = 5241; "Account not found"
			return false;
		}

		// check tariff parameters

		if (serviceProviderId != null && trafficCase != null) {
			// Only traffic cases "20" and "21" are priced. Both Param-Id 0 and 14 must be present.
			if (!("20".equals(trafficCase) || "21".equals(trafficCase))) {
				resultCode = 5013;
				// sends Result-Code = 5013;"Bad IN Value" (see defined traffic
				// case)
				return false;
			}
		} else {
			System.err
					.println("VerifyAccountingRequest: Failed to setup tariff parameters, one of the ServiceParameterInformation 0 or 14 is missing");
			resultCode = 5013;
			// sends Result-Code = 5013;"Bad IN Value"
			// (ServiceParameterInformation Param-Id=0,Param-Id=14 value is not
			// provided)
			return false;
		}

		return true;
	}

	/**
	 * Generate answer avp at according request data
	 * 
	 * @param request
	 * @return generated answer AVPs
	 */
	private Avp createAccountingAnswerAvps(Request request) throws Exception {
		// Only an event record with requested action 0 (debit) produces AVPs. Every other branch
		// returns null, and the answer then carries just resultCode.
		switch (accountingRecordType) {
		case 1:
			// event request is received
			switch (requestedAction) {
			case 0:
				return doEventDebit(request);

			case 1:
				return doEventCredit(request);

			case 2:
				return doEventCheckBalance(request);

			case 3:
				return doEventPriceEnquiry(request);

			default:
				break;
			}
			break;
		case 2:
			return doStartMsg(request);

		case 3:
			return doInterimMsg(request);

		case 4:
			return doStopMsg(request);

		default:
			break;
		}
		return null;
	}

	private Avp doStopMsg(Request request) {
		return null;
	}

	private Avp doInterimMsg(Request request) {
		return null;
	}

	private Avp doStartMsg(Request request) {
		return null;
	}

	private Avp doEventPriceEnquiry(Request request) {
		return null;
	}

	private Avp doEventCheckBalance(Request request) {
		return null;
	}

	private Avp doEventCredit(Request request) {
		return null;
	}

	private Avp doEventDebit(Request request) throws Exception {
		double debitValue = 0;

		// get debit value
		switch (unitType) {
		case 0:
		case 1:
		case 2:
			debitValue = getTariffCost();
			System.out.println("EventDebit: debit value: " + debitValue);

			if (resultCode != 2001) {
				System.err
						.println("EventDebit: Failed to calculate tariff cost");

				return null;
			}
			break;

		// UnitType 3 leaves debitValue at 0, so the debit below succeeds, leaves the balance
		// unchanged, and the answer reports 0.
		case 3:

			break;

		default:
			resultCode = 5013;
			System.err.println("EventDebit: Unknown UnitType:" + unitType);
		}

		// deduct debit value from account
		if (!debitAccount(debitValue)) {
			System.err
					.println("EventDebit: Unable to deduct amount from account");
			// need to try use answer generated from this error code
			return null;
		}

		// The Cost-Information group is added to the request's own AVP set and then read back with
		// getAvp(604). The caller later adds 606 to it and copies it into the answer.
		AvpSet debitedAmount = request.getAvps().addGroupedAvp(
				604, 193L, true, false);
		debitedAmount
				.addAvp(603, debitValue, 193L, true,
						false);
		debitedAmount.addAvp(544, CURRENCY_ID,
				193L, true, false);

		return request.getAvps().getAvp(604);
	}

	private double getTariffCost() {
		// For example, a unitValue of 100 gives 100 * 0.97 = 97.0.
		return unitValue * TARIFF_RATE;

	}

	private boolean debitAccount(double debitValue)
	{
		if (!debit(debitValue)) {
			// not enough money on account
			resultCode = 4241;
			// sends Result-Code = 4241;
			return false;
		}

		// Returns false even after a successful debit if an earlier step already changed
		// resultCode. An unknown UnitType sets 5013, debits 0, and ends up here.
		return resultCode == 2001;
	}

	// The balance is static: the check and the subtraction below run as one step.
	private static synchronized boolean debit(double value) {
		// Negative amounts are refused, so this path can never raise the balance.
		if (value < 0)
			return false;

		// Only the balance above the reserved amount can be spent. With 10000.00 and nothing
		// reserved, 97.0 leaves 9903.0. A value equal to the available amount is still allowed.
		if (value > (BALANCE - RESERVED_AMOUNT))
			return false;

		BALANCE -= value;

		return true;
	}

	// *****************************Service Info attribute
	// retrieving*****************************************************************//
	private String getTrafficCase() throws AvpDataException {
		// A Service-Information group may put Param-Id first or second. If index 0 has code 608,
		// it is the id and index 1 holds the value. Otherwise index 1 holds the id and index 0
		// holds the data. Param 14 is the traffic case.
		Iterator<Avp> retrievedServiceInfoAvps = serviceInfoAvps.iterator();
		int paramType; // parameter type value
		while (retrievedServiceInfoAvps.hasNext()) {
			AvpSet serviceInfoGroup = retrievedServiceInfoAvps.next()
					.getGrouped();
			// check which AVP parameters are included (Param-Id or Param-Data
			// *)
			if (serviceInfoGroup.getAvpByIndex(0).getCode() == 608) { // 'Param-Id' AVP found
				if (serviceInfoGroup.getAvpByIndex(0).getInteger32() == 14) {
					return serviceInfoGroup.getAvpByIndex(1).getUTF8String();
				}
			} else { // Param-Id AVP not found
				// first parameter type is in
				// the second AVP! (because
				// the first is a Param-Data
				// type)
				paramType = serviceInfoGroup.getAvpByIndex(1).getInteger32();
				if (paramType == 14) {
					return serviceInfoGroup.getAvpByIndex(0).getUTF8String();
				}
			}

		}
		return null;
	}

	private String getServiceProviderId() throws AvpDataException {

		// Same two-order scan as getTrafficCase, looking for Param-Id 0. Null is returned when no
		// group carries it, and verification then fails with 5013.
		Iterator<Avp> retrievedServiceInfoAvps = serviceInfoAvps.iterator();
		int paramType; // parameter type value
		while (retrievedServiceInfoAvps.hasNext()) {
			AvpSet serviceInfoGroup = retrievedServiceInfoAvps.next()
					.getGrouped();
			// check which AVP parameters are included (Param-Id or Param-Data
			// *)
			if (serviceInfoGroup.getAvpByIndex(0).getCode() == 608) { // 'Param-Id' AVP found
				if (serviceInfoGroup.getAvpByIndex(0).getInteger32() == 0) {
					return serviceInfoGroup.getAvpByIndex(1).getUTF8String();
				}
			} else { // Param-Id AVP not found
				// first parameter type is in
				// the second AVP! (because
				// the first is a Param-Data
				// type)
				paramType = serviceInfoGroup.getAvpByIndex(1).getInteger32();
				if (paramType == 0) {
					return serviceInfoGroup.getAvpByIndex(0).getUTF8String();
				}
			}

		}
		return null;
	}

	private AvpSet getServiceInfoAvps(Request request) throws Exception {
		AvpSet subAvps;
		try {

			// we require service info AVPs to continue
			subAvps = request.getAvps().getAvps(607);
		} catch (NullPointerException nex) {
			throw new Exception("No Service Info AVPs found");
		} catch (Exception ex) {
			throw new Exception("Exception caught: " + ex);
		}

		// At least two Service-Information AVPs are required. Fewer fail the whole request with
		// 5005.
		if (subAvps.size() < 2) {
			throw new Exception("Service Info is missing");
		}
		return subAvps;
	}

	private AvpSet getRequestedServiceUnitGroup(Request request)
			throws Exception {
		AvpSet subAvps;
		try {

			// we require a sub AVP to continue
			subAvps = request.getAvps().getAvp(606).getGrouped();
		} catch (NullPointerException nex) {
			throw new Exception("No Requested Service Unit AVP found");
		} catch (Exception ex) {
			throw new Exception("Exception caught: " + ex);
		}

		// Indexes 0 and 1 are read by position in unpackAccountingRequest, so both must exist.
		if (subAvps.size() < 2) {
			throw new Exception(
					"A Sub AVP in the Requested Service Unit AVP is missing");
		}
		return subAvps;
	}

	private int getRequestedAction(Request request) throws Exception {
		try {
			return request.getAvps().getAvp(615).getInteger32();

		} catch (NullPointerException nex) {
			throw new Exception("No Requested-Action Avp found");
		} catch (Exception ex) {
			throw new Exception("Exception caught: " + ex);
		}

	}

	private AvpSet getSubscriptionIDGroup(Request request) throws Exception {
		AvpSet subAvps;
		try {

			// we require a Subscription-Id group to continue
			subAvps = request.getAvps().getAvp(553).getGrouped();
		} catch (NullPointerException nex) {
			throw new Exception("No Subscription-Id AVP found");
		} catch (Exception ex) {
			throw new Exception("Exception caught: " + ex);
		}

		// Both positions are examined by the type and data getters, so fewer than two sub-AVPs is
		// rejected here.
		if (subAvps.size() < 2) {
			throw new Exception(
					"A Sub AVP in the Subscription-Id AVP is missing");
		}
		return subAvps;
	}

	private String getSubscriptionIDData(AvpSet subscribedGroup)
			throws AvpDataException {
		// Either sub-AVP may carry the data. If neither has code 554, this default is returned and
		// the MSISDN check fails.
		String subscriptionId = "";

		switch (subscribedGroup.getAvpByIndex(0).getCode()) {
		case 554:
			subscriptionId = subscribedGroup.getAvpByIndex(0).getUTF8String();
			break;
		}

		switch (subscribedGroup.getAvpByIndex(1).getCode()) {
		case 554:
			subscriptionId = subscribedGroup.getAvpByIndex(1).getUTF8String();
			break;
		}

		return subscriptionId;

	}

	private int getSubscriptionIDType(AvpSet subscribedGroup)
			throws AvpDataException {
		// Either sub-AVP may carry the type. If neither has code 555, -1 is returned, and that
		// never matches END_USER_MSISDN.
		int type = -1;

		switch (subscribedGroup.getAvpByIndex(0).getCode()) {
		case 555:
			type = subscribedGroup.getAvpByIndex(0).getInteger32();
			break;
		}

		switch (subscribedGroup.getAvpByIndex(1).getCode()) {
		case 555:
			type = subscribedGroup.getAvpByIndex(1).getInteger32();
			break;
		}

		return type;
	}

	private String getSessionId(Request req) throws Exception {
		try {
			return req.getAvps().getAvp(Avp.SESSION_ID)
					.getUTF8String();
		} catch (NullPointerException nex) {
			throw new Exception("No Session-Id AVP found");
		} catch (Exception ex) {
			throw new Exception("Exception caught: " + ex);
		}
	}

	private int getAccountingRecordType(Request req) throws Exception {
		try {
			return req.getAvps().getAvp(Avp.ACC_RECORD_TYPE)
					.getInteger32();
		} catch (NullPointerException nex) {
			throw new Exception("No Accounting-Record-Type AVP found");
		} catch (Exception ex) {
			throw new Exception("Exception caught: " + ex);
		}
	}

	public int getAccountingRecordNumber(Request req) throws Exception {
		try {
			return req.getAvps().getAvp(Avp.ACC_RECORD_NUMBER)
					.getInteger32();
		} catch (NullPointerException nex) {
			throw new Exception("No Accounting-Record-Number AVP found");
		} catch (Exception ex) {
			throw new Exception("Exception caught: " + ex);
		}
	}
}
