<%-- OTA Provisioning tab: the status of a send (a ProvStatusBean) --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.ppg.mgmt.servlet.otaprov.*" %>
<% ProvStatusBean s = (ProvStatusBean) request.getAttribute("bean"); %>
<html>
<head><title><%= Codes.LABEL %></title></head>
<body>
<h2><%= Codes.LABEL %></h2>
<p><%= s.getStatus() %></p>
<p><a href="<%= Codes.CLIENT_URL %>">Back to the list</a></p>
</body>
</html>
