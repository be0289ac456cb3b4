/*
 * Runs a Diameter server that answers requests for accounting application 19302 of vendor 193.
 * main loads the AVP dictionary, builds the server, registers a shutdown hook and starts the
 * stack. The constructor initialises the stack from ServerConfiguration and registers the request
 * listener, so construction must finish before start. Each request is printed and answered on a
 * pool thread with the shared resultCode, sent through a session looked up by the request's
 * session id. The hook stops the stack with a grace period and then destroys it.
 */
package meldevel.jdiameter.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jdiameter.api.Answer;
import org.jdiameter.api.ApplicationId;
import org.jdiameter.api.DisconnectCause;
import org.jdiameter.api.Network;
import org.jdiameter.api.NetworkReqListener;
import org.jdiameter.api.Request;
import org.jdiameter.api.Stack;
import org.jdiameter.client.api.IMessage;
import org.jdiameter.server.impl.StackImpl;
import org.jdiameter.server.impl.helpers.EmptyConfiguration;
import org.jdiameter.server.impl.helpers.Parameters;

import meldevel.jdiameter.message.AvpDictionary;
import meldevel.jdiameter.message.MessageUtil;

public class CCAServer {
	
	private Stack stack;
	public static void main(String[] args) {
		final CCAServer server = new CCAServer();
		try {
			// A load failure is only printed, so the server still starts without the dictionary.
			AvpDictionary.INSTANCE.loadDictionary("configuration/dictionary.xml");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// The hook runs when the JVM exits, including on Ctrl-C, so open peer connections get a
		// graceful stop instead of being dropped.
		Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
            	server.stop();
            }
        });
		server.start();
	}
	
	/**
	 * The listener is registered only when the stack can be unwrapped to Network. It is bound to
	 * the same vendor and accounting application as the configuration's ApplicationId. Any failure
	 * destroys the stack and rethrows as an unchecked exception, so main never reaches start.
	 */
	public CCAServer(){
		try {  
			stack = new StackImpl(); 
			stack.init(new ServerConfiguration(this));
			
			if (stack.isWrapperFor(Network.class)) {
	            Network netWork = stack.unwrap(Network.class); 
	            netWork.addNetworkReqListener(createRequestListener(), new ApplicationId[]{ApplicationId.createByAccAppId(193, 19302)});
			}
            
		} catch (Exception e) {
			stack.destroy();
			throw new IllegalStateException("The stack could not be initialised", e);
		}
	}
	
	/**
	 * If start fails, the stack is destroyed here and the exception is swallowed, so main returns
	 * normally.
	 */
	private void start(){
		try{
			stack.start(); 
		}
		catch (Exception e) {
			e.printStackTrace();
			stack.destroy();
		}
	}
	
	private void stop(){
		try {
			// The stack gets up to 10 seconds to disconnect its peers with cause REBOOTING;
			// destroy below runs even if this throws.
			stack.stop(10, TimeUnit.SECONDS, DisconnectCause.REBOOTING);
		} catch (Exception e) {
			e.printStackTrace();
		}
		stack.destroy();
	}
	
	private int resultCode = 2001; //DIAMETER_SUCCESS
	/**
	 * The cached pool makes a new thread whenever no idle one is free, so the number of concurrent
	 * answers has no fixed limit.
	 */
	private ExecutorService answerTaskExecutor = Executors.newCachedThreadPool();
	private NetworkReqListener createRequestListener(){
		return new NetworkReqListener() {
			
			// Returning null produces no answer right away; the answer is built and sent later
			// from the pool thread, so the network thread is not held up.
			@Override
			public Answer processRequest(final Request request) {
				System.out.println("The request " + request.getCommandCode() + " was recived.");
				answerTaskExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							// A printing failure is only logged and does not stop the answer from
							// being sent.
							System.out.println(MessageUtil.messageToString((IMessage)request));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Every request gets the same result code, because resultCode is never
						// changed.
						Answer answer = request.createAnswer(resultCode);
						if(answer != null){
							try {
								
								// The session is looked up by the request's session id, so the
								// answer goes out on the session the request came in on; send
								// errors are only printed.
								stack.getSessionFactory().getNewSession(request.getSessionId()).send(answer);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				return null;
			}
		};
	}
	
	 /**
	  * Describes this node and its peer and realm tables. The server reference is only kept so
	  * that getServer can return it.
	  */
	 public static class ServerConfiguration extends EmptyConfiguration{
		 private CCAServer server;
		 public ServerConfiguration(CCAServer server){
			 this.server = server;
			 // own host, port and protocol
			 add(Parameters.OwnDiameterURI, "aaa://server:3868");
			 // own IP address
			 add(Parameters.OwnIPAddresses, getInstance().add(Parameters.OwnIPAddress, "localhost"));
			 // own realm
			 add(Parameters.OwnRealm, "serverRealm");
			 // own VendorID
			 add(Parameters.OwnVendorID, 193L);
			 // supported features
			 add(Parameters.ApplicationId, getInstance().add(Parameters.VendorId, 193L).add(Parameters.AcctApplId, 19302L));
			 // if this stack needs to detect duplicates
			 add(Parameters.DuplicateProtection, true);
			 // accept peers that are not defined in the peer table
			 add(Parameters.AcceptUndefinedPeer, true);
	
			 // *** add some meta data for timer ***
			 // time out for CEA in millis
			 add(Parameters.CeaTimeOut, 1000L);
			 // overload monitor
			 add(Parameters.OverloadMonitor, getInstance().add(Parameters.OverloadMonitorEntry, 0).
					 add(Parameters.OverloadEntrylowThreshold, 0.50).
					 add(Parameters.OverloadEntryhighThreshold, 1.0).
					 add(Parameters.ApplicationId, EmptyConfiguration.getInstance().
							 add(Parameters.VendorId, 193L).
							 add(Parameters.AcctApplId, 19302L)));
			 
			 // Peer table
			 add(Parameters.PeerTable, getInstance().add(Parameters.PeerRating, 1).
					 add(Parameters.PeerIp, "localhost").
					 add(Parameters.PeerAttemptConnection, false).
					 add(Parameters.PeerName, "aaa://clientRealm:1905"));
			 // Realm table
			 // expTime is answer wait timer
			 add(Parameters.RealmTable, getInstance().
					 add(Parameters.RealmEntry, getInstance().add(Parameters.RealmName, "serverRealm").
						 add(Parameters.ApplicationId, getInstance().add(Parameters.VendorId, 193L).
						 add(Parameters.AcctApplId, 19302L)).
						 add(Parameters.RealmHosts, "localhost").
						 add(Parameters.RealmLocalAction, "LOCAL").
						 add(Parameters.RealmEntryIsDynamic, false).
						 add(Parameters.RealmEntryExpTime, 1000L)).
					 add(Parameters.RealmEntry, getInstance().add(Parameters.RealmName, "clientRealm").
						 add(Parameters.ApplicationId, getInstance().add(Parameters.VendorId, 193L).
								 add(Parameters.AcctApplId, 19302L)).
						 add(Parameters.RealmHosts, "localhost").
						 add(Parameters.RealmLocalAction, "LOCAL").
						 add(Parameters.RealmEntryIsDynamic, false).
						 add(Parameters.RealmEntryExpTime, 1000L)));
		 }
		 
		 public CCAServer getServer(){
			 return server;
		 }
		 
	 }

}
