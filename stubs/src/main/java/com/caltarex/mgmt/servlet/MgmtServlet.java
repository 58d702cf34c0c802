// Stand-in for the management web platform (not available): a servlet that loads the plug-ins,
// fills the request bean each one reads from the submitted form, calls the plug-in and forwards to
// the page the returned bean names (request attribute "bean"). A tab's input page forwards to
// /mgmt/<attribute of its bean>. No sign-in: the right each request asks for is only logged.
// Start: MgmtServlet [port, default 8080]; the views of src/main/webapp under /webadmin.
package com.caltarex.mgmt.servlet;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

public class MgmtServlet extends HttpServlet {

  /** One line a plug-in: the request attribute its handler reads, that bean's class, the handler. */
  private static final String[][] PLUGINS = {
      {"pushRequest", "com.caltarex.ppg.mgmt.servlet.Request", "com.caltarex.ppg.mgmt.servlet.Handler"},
      {"otaProv", "com.caltarex.ppg.mgmt.servlet.otaprov.ProvBean", "com.caltarex.ppg.mgmt.servlet.otaprov.Handler"},
  };

  private final Map<String, PluginInterface> handlers = new HashMap<>();
  private final Map<String, Class<?>> beans = new HashMap<>();

  public void init() throws ServletException {
    try {
      for (String[] p : PLUGINS) {
        PluginInterface handler = (PluginInterface) Class.forName(p[2]).getDeclaredConstructor().newInstance();
        handler.initPlugin(new Plugin());
        handlers.put(p[0], handler);
        beans.put(p[0], Class.forName(p[1]));
        logEvent("Plug-in " + handler.getLabel() + " at " + handler.getUrl());
      }
    } catch (ReflectiveOperationException e) {
      throw new ServletException(e);
    }
  }

  public void destroy() {
    for (PluginInterface handler : handlers.values())
      handler.destroyPlugin();
  }

  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    req.setCharacterEncoding("UTF-8");
    String attribute = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
    PluginInterface handler = handlers.get(attribute);
    if (handler == null) {
      resp.sendError(404, "no plug-in reads " + attribute);
      return;
    }
    ResponseBean bean;
    try {
      req.setAttribute(attribute, fill(beans.get(attribute).getDeclaredConstructor().newInstance(), req));
      RightsOperation right = handler.acceptClientRequest(getServletConfig(), req.getSession(), req);
      logEvent(handler.getLabel() + ": right " + (right == null ? null : right.getName()));
      bean = handler.processClientRequest(getServletConfig(), req.getSession(), req);
    } catch (NumberFormatException e) {
      bean = getErrorBean(handler.getUrl(), "Not a number: " + e.getMessage());
    } catch (ReflectiveOperationException e) {
      throw new ServletException(e);
    }
    req.setAttribute("bean", bean);
    req.getRequestDispatcher(bean.getPageFile()).forward(req, resp);
  }

  /** Like jsp:setProperty property="*": each non-empty form field to the String, int or boolean setter of its name. */
  private static Object fill(Object bean, HttpServletRequest req) throws ReflectiveOperationException {
    for (Method m : bean.getClass().getMethods()) {
      String name = m.getName();
      if (!name.startsWith("set") || name.length() < 4 || m.getParameterCount() != 1)
        continue;
      String value = req.getParameter(Character.toLowerCase(name.charAt(3)) + name.substring(4));
      Class<?> type = m.getParameterTypes()[0];
      if (value == null || value.isEmpty())
        continue;
      if (type == String.class)
        m.invoke(bean, value);
      else if (type == int.class)
        m.invoke(bean, Integer.parseInt(value.trim()));
      else if (type == boolean.class)
        m.invoke(bean, Boolean.parseBoolean(value));
    }
    return bean;
  }

  public static void logEvent(String event) {
    System.out.println("mgmt: " + event);
  }

  public static ResponseBean getErrorBean(String url, String error) {
    return new ErrorBean(url, error);
  }

  /** The error page's bean: the message and the page to go back to. */
  public static class ErrorBean implements ResponseBean {
    private final String url, error;

    ErrorBean(String url, String error) {
      this.url = url;
      this.error = error;
    }

    public String getUrl() {
      return url;
    }

    public String getError() {
      return error;
    }

    public String getPageFile() {
      return "/jsp/error.jsp";
    }
  }

  /** Jetty on 127.0.0.1:port (0 = a free one): the product's views and the stand-in's under /webadmin, JSP on. */
  public static Server start(int port) throws Exception {
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    WebAppContext web = new WebAppContext();
    web.setContextPath("/webadmin");
    web.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", "stubs/src/main/webapp"}));
    web.addBean(new ServletContextHandler.Initializer(web, new JettyJasperInitializer()));
    web.addServlet(MgmtServlet.class, "/mgmt/*");
    server.setHandler(web);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Management web on " + server.getURI() + "/jsp/push/input.jsp");
    server.join();
  }
}
