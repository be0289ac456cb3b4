/*
 * Runs a Diameter server that answers requests for accounting application 19302 of vendor 193. It
 * has the same lifecycle as the dictionary-loading server: construct, register a shutdown hook,
 * start, and on exit stop with a grace period and then destroy. Requests are not printed. Each one
 * is answered from a cached thread pool, and the answer is sent through a session found by the
 * request's session id. Its configuration uses a different identity, a different peer and a single
 * realm entry.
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
import org.jdiameter.server.impl.StackImpl;
import org.jdiameter.server.impl.helpers.EmptyConfiguration;
import org.jdiameter.server.impl.helpers.Parameters;

public class Server {
	private Stack stack;
	public static void main(String[] args) {
		Server server = new Server();
		// The hook stops and destroys the stack when the JVM exits, so peers are disconnected
		// gracefully.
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
	 * The stack is initialised first and then the listener is registered, only when the stack
	 * exposes Network. A failure destroys the stack and rethrows, so no half-built server is
	 * returned.
	 */
	public Server(){
		try {  
			stack = new StackImpl(); 
			stack.init(new ServerConfiguration());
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
	 * A start failure is printed and the stack is destroyed, but main still returns normally.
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
			// The stack gets up to 10 seconds to disconnect with cause REBOOTING before destroy
			// runs, whether or not stop succeeded.
			stack.stop(10, TimeUnit.SECONDS, DisconnectCause.REBOOTING);
		} catch (Exception e) {
			e.printStackTrace();
		}
		stack.destroy();
	}
	
	/**
	 * Each request is handed to this pool, which reuses idle threads and creates new ones without
	 * a fixed limit.
	 */
	private  ExecutorService answerTaskExecutor = Executors.newCachedThreadPool();
	private NetworkReqListener createRequestListener(){
		return new NetworkReqListener() {
			
			// Returning null sends nothing right away; the pool task sends the answer later.
			@Override
			public Answer processRequest(final Request request) {
				System.out.println("The request " + request.getCommandCode() + " was recived.");
				answerTaskExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						// The answer is created from the request, passing the request's own
						// command code value.
						Answer answer = request.createAnswer(request.getCommandCode());
						if(answer != null){
							try {
								
								// The session is found by the request's session id, so the answer
								// travels on the request's session; failures are only printed.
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
	  * Sets this node's URI, realm and vendor, the supported accounting application, duplicate
	  * detection and acceptance of undefined peers. It also sets a 1000 ms CEA timeout, one
	  * overload monitor entry with thresholds 0.50 and 1.0, one peer and one realm entry whose
	  * answer wait timer is 1000 ms.
	  */
	 private static class ServerConfiguration extends EmptyConfiguration{
		 public ServerConfiguration(){
			 // own host, port and protocol
			 add(Parameters.OwnDiameterURI, "aaa://localhost:3868");
			 // own realm
			 add(Parameters.OwnRealm, "examplerealm");
			 // own VendorID
			 add(Parameters.OwnVendorID, 193L);
			 // supported features
			 add(org.jdiameter.client.impl.helpers.Parameters.ApplicationId, getInstance().add(org.jdiameter.client.impl.helpers.Parameters.VendorId, 193L).add(org.jdiameter.client.impl.helpers.Parameters.AcctApplId, 19302L));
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
					 add(org.jdiameter.client.impl.helpers.Parameters.ApplicationId, EmptyConfiguration.getInstance().
							 add(org.jdiameter.client.impl.helpers.Parameters.VendorId, 193L).
							 add(org.jdiameter.client.impl.helpers.Parameters.AcctApplId, 19302L)));
			 
			 // Peer table
			 add(org.jdiameter.client.impl.helpers.Parameters.PeerTable, getInstance().
					 add(org.jdiameter.client.impl.helpers.Parameters.PeerRating, 1).
					 add(org.jdiameter.client.impl.helpers.Parameters.PeerIp, "localhost").
					 add(Parameters.PeerAttemptConnection, 1).
					 add(org.jdiameter.client.impl.helpers.Parameters.PeerName, "aaa://peer.example"));
			 // Realm table
			 // expTime is answer wait timer
			 add(org.jdiameter.client.impl.helpers.Parameters.RealmTable, getInstance().
					 add(org.jdiameter.client.impl.helpers.Parameters.RealmEntry, EmptyConfiguration.getInstance().add(Parameters.RealmName, "sdp.peer.example").
						 add(org.jdiameter.client.impl.helpers.Parameters.ApplicationId, getInstance().add(org.jdiameter.client.impl.helpers.Parameters.VendorId, 193L).
						 add(org.jdiameter.client.impl.helpers.Parameters.AcctApplId, 4L))
						 .add(Parameters.RealmHosts, "peer.example").
						 add(Parameters.RealmLocalAction, "LOCAL").
						 add(Parameters.RealmEntryIsDynamic, false).
						 add(Parameters.RealmEntryExpTime, 1000L)));
		 }
	 }

}
