/*
 * Writes each GET or POST request it receives to a new numbered file and answers "ok". init takes
 * the directory from the "dir" init parameter, falling back to tmp under the file-system root, and
 * fails unless that path is an existing directory. doPost hands over to doGet, which writes the
 * request line, then the headers, then the body into the file.
 */
package com.caltarex.ppg.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PushNotifServlet
	extends HttpServlet
{
  /**
   * Target directory, ending with the file separator once init has run; each request file name is
   * appended to it.
   */
  private String path;

	public void init(ServletConfig config)
		throws ServletException
	{
		String sep = System.getProperty("file.separator");
    // load init parameters

    path = config.getInitParameter("dir");
    if (path == null)
		{
      config.getServletContext().log("property \"dir\" not found in servlet init file. Push notifs will be stored in /tmp/PushNotif.xx by default.");
      path = sep + "tmp";
		}
    if (!path.endsWith(sep))
      path += sep;
		if (!(new File(path)).isDirectory())
			throw new ServletException("bad parameter for servlet property \"dir=" + config.getInitParameter("dir") + "\"" +
				" (directory doesn't exist or is not accessible)");

    // initialize

		super.init(config);
	}

  public void doPost(HttpServletRequest request, HttpServletResponse resp)
    throws ServletException, IOException
  {
		doGet(request, resp);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse resp)
		throws ServletException, IOException
  {
    try {

    // retrieve HTTP response elements

		ServletOutputStream os = resp.getOutputStream();

    // create the request file

    File file = null;
    int id = 0;
    // Takes the first unused name among PushNotif.0, PushNotif.1, and so on, creating the file so
    // that a concurrent request cannot take the same name. The probe restarts at 0 on every request.
    do {
      file = new File(path + "PushNotif." + id++);
    } while (!file.createNewFile());

    PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));

    // dump request status & headers

    out.print(request.getMethod() + " " + request.getServletPath());
    String qs;
    if ((qs = request.getQueryString()) != null &&
        qs.length() > 0)
      out.print("?" + request.getQueryString());
    out.println(" " + request.getProtocol());
    
    for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();)
    {
      String name = (String) e.nextElement();
      String value = request.getHeader(name);
      out.println(name + ": " + value);
    }
    out.println();
    
    // dump request body

    int nChars = request.getContentLength();
    InputStream in = request.getInputStream();

    // Copies at most Content-Length bytes and stops early at end of stream, so an unknown length
    // of -1 copies no body. Each byte is cast to a char and encoded by the writer's default
    // charset.
    while (nChars > 0)
    {
      int c = in.read();
      if (c == -1) break;
     
      out.print((char)c);
      nChars--;
    }

    // Closing flushes the file before "ok" is sent. Any exception in this block skips the reply
    // and only prints a stack trace.
    out.close();
    os.write("ok".getBytes());

    } catch(Exception ex){ex.printStackTrace();}
  }
}
