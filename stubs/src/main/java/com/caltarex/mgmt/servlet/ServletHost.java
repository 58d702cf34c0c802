// Stand-in for the servlet container a push initiator runs PushNotifServlet in (not available):
// Jetty (served) on 127.0.0.1:<port> with the servlet class given on the command line mounted at
// "/", its init parameters given as name=value. Start: ServletHost <port> <servlet class> [name=value ...]
package com.caltarex.mgmt.servlet;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ServletHost {

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.out.println("Usage: ServletHost <port> <servlet class> [name=value ...]");
      System.exit(1);
    }
    Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
    ServletContextHandler context = new ServletContextHandler();
    ServletHolder holder = context.addServlet(args[1], "/");
    for (int i = 2; i < args.length; i++)
      holder.setInitParameter(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
    server.setHandler(context);
    server.start();
    System.out.println(args[1] + " on 127.0.0.1:" + args[0]);
    server.join();
  }
}
