/*
 * Checks one round trip of a push. main starts PAPNotificationRespReceiver on its own thread to
 * listen on the given port, then sends the push file through MultipartSender.main with a fixed
 * boundary. It then waits at most timeout + 1000 ms and exits with the receiver's exitStatus. The
 * receiver handles a single connection: it parses the body as PAP and sets exitStatus to 0 only
 * for a notification whose message-state is "delivered". It answers such a notification with a 200
 * PAP notification response. Every other outcome leaves the exit status at -1.
 */
package com.caltarex.ppg.test;

import alcatel.tess.hometop.gateways.proxylet.http.HttpInputStream;
import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageManager;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;

import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.pap.PAPParser;
import com.caltarex.ppg.pap.beans.PAPBean;
import com.caltarex.ppg.pap.beans.PAPNotificationMsg;
import com.caltarex.ppg.pap.beans.PAPNotificationResp;
import com.caltarex.proxylet.http.HttpResponse;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * send a multipart push message to the PPG and verify that a PAP notification
 * with message state "delivered" is sent back before the timeout.
 *
 */
public class PPGPatrol {

	static class PAPNotificationRespReceiver implements Runnable {
		
		/**
		 * Only stores the values; the socket is opened in run, so a port already in use shows up
		 * there as a printed exception with exitStatus left at -1.
		 */
		PAPNotificationRespReceiver(int port, int timeout) throws IOException {
			this.port = port;
			this.timeout = timeout;
		}
		
		public void run() {
			try {
				ServerSocket serverSocket = new ServerSocket(port);
				// accept waits at most timeout milliseconds; on expiry the exception reaches the
				// outer catch and exitStatus stays -1.
				serverSocket.setSoTimeout(timeout);
				Socket s;
				try {
					System.out.println("Server Started and socket timeout: " + timeout + "ms");
					// Only this one connection is served; any later notification is never read.
					s = serverSocket.accept();
					System.out.println("Accepted a connection from " + s.getRemoteSocketAddress());
					try {
						HttpRequestFacade request = HttpMessageManager.makeRequest(new HttpSessionFacade(null), -1);
						HttpInputStream is = new HttpInputStream(s.getInputStream());
						// Any nonzero status means the request could not be read; the method
						// returns without a reply, and the finally blocks close both sockets.
						int status = is.readRequest(request);
						if (0 != status) {
							System.out.println("Failed to read message. status = " + status);
							return;
						}
						byte[] papContent = request.getContent();
						
						System.out.println("Receive :\n");
						request.writeTo(System.out, false);
						System.out.println("\n\n");

						// Parses the whole body, from offset 0 to its full length.
						PAPBean pap = new PAPParser().parse(papContent, 0, papContent.length);
						// Any other PAP type ends the run without a reply.
						if (PAPBean.NOTIFICATION_MSG != pap.getType()) {
							System.out.println("Wrong pap message. type = " + pap.getType());
							return;
						}
						PAPNotificationMsg papNotifyMsg = (PAPNotificationMsg)pap;
						String pushid = papNotifyMsg.getString("push-id");
						String messageState = papNotifyMsg.getString("message-state");
						System.out.println("push-id = " + pushid + ", message-state = " + messageState);
						
						// The match ignores case. Any other state still gets a reply below, but
						// exitStatus stays -1.
						if ("delivered".equalsIgnoreCase(messageState)) {
							exitStatus = 0;
						}
						// The reply echoes the received push-id together with the success code and
						// its description.
						PAPNotificationResp papResp = new PAPNotificationResp();
						papResp.set("push-id", pushid);
						papResp.set("code", DTDUtils.getErrorString(DTDUtils.SUCCESS));
						papResp.set("desc", DTDUtils.getErrorDescription(DTDUtils.SUCCESS));
						// The address bean from the notification is copied into the reply
						// unchanged.
						papResp.set("address", (PAPBean) papNotifyMsg.get("address"));

						StringBuffer sb = new StringBuffer();
						papResp.getXML(sb);
						String papXml = sb.toString();
						
						HttpResponse response = request.getResponse();
						response.getProlog().setStatus(200);
						response.getHeaders().setContentType("application/xml");
						response.getBody().setContent(papXml, "utf-8");
						// The reply goes to the peer and is flushed before being echoed to
						// standard output.
						response.writeTo(s.getOutputStream(), false);
						s.getOutputStream().flush();

						System.out.println("Sent :\n");
						response.writeTo(System.out, false);
						System.out.println("\n\n");
					} finally {
						s.close();
					}
				} finally {
					serverSocket.close();
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * main reads this after join; it starts at -1 so that only the delivered case yields 0.
		 */
		int exitStatus = -1;
		private int timeout;
		private int port;
	};
	
	public static void main(String[] args) {
	    try {
		    // Only an empty argument list prints usage. A list with fewer than four entries fails
		    // at the index reads below and ends through the catch with status -1.
		    if (args.length == 0) {
		      System.out.println("Usage: java com.caltarex.ppg.test.PPGPatrol <ppg url> <timeout> <push file> <port>");
		      System.out.println();
		      System.out.println("example:\tjava com.caltarex.ppg.test.PPGPatrol \"http://ppg-host.example:8090/servlet/ppg\" 10 ./multipart.txt 555557");
		      System.exit(1);
		    }
		    
		    // Used as milliseconds, both for the accept timeout and for the join below.
		    int timeout = Integer.parseInt(args[1]);
		    int port = Integer.parseInt(args[3]);
		    
		    // The boundary is fixed here, so the push file must use BOUNDARY as its separator.
		    String[] argss = new String[] { args[0], "multipart/related; boundary=BOUNDARY", args[2] };
		    PAPNotificationRespReceiver papNotificationRespReceiver = new PAPNotificationRespReceiver(port, timeout);
		    Thread receiverThread = new Thread(papNotificationRespReceiver);
		    // The receiver thread starts before the push is sent, so it can be listening by the
		    // time the notification arrives.
		    receiverThread.start();
		    try {
			    MultipartSender.main(argss);
			    // Allows the full accept timeout plus one second for the receiver to read and
			    // answer.
			    receiverThread.join(timeout + 1000);
			    // System.exit does not return, so the interrupt in finally runs only when sending
			    // or joining throws.
			    System.exit(papNotificationRespReceiver.exitStatus);
		    } finally {
		    	receiverThread.interrupt();
		    }
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	    	// Any failure, including a bad number in the arguments, ends with status -1.
	    	System.exit(-1);
	    }
		return ;
	}

}
