<%-- Stand-in for the management web platform's error page (not available): the error bean's text and the way back --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.MgmtServlet" %>
<% MgmtServlet.ErrorBean e = (MgmtServlet.ErrorBean) request.getAttribute("bean"); %>
<html><body>
<h2>Error</h2>
<p><%= e.getError() %></p>
<p><a href="<%= e.getUrl() %>">Back</a></p>
</body></html>
