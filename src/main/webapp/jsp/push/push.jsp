<%-- Push Initiators tab: the list of initiators (a PushList) --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.ppg.mgmt.servlet.*" %>
<% PushList list = (PushList) request.getAttribute("bean"); %>
<html>
<head><title><%= Codes.LABEL %></title></head>
<body>
<h2><%= Codes.LABEL %></h2>
<table border="1" cellpadding="4">
<tr><th>Name</th><th>Address</th><th>Account</th><th>Max throughput</th><th>HTTPS</th><th>Enabled</th><th>Performance id</th><th></th></tr>
<% for (int i = 0; i < list.getInitiatorCount(); i++) {
     Request pi = list.getInitiator(i); %>
<tr><td><%= pi.getName() %></td><td><%= pi.getAddress() %></td><td><%= pi.getAccount() %></td><td><%= pi.getLimit() %></td>
<td><%= pi.getAuthenticated() ? "yes" : "no" %></td><td><%= pi.getEnabled() ? "yes" : "no" %></td><td><%= pi.getPerfId() %></td>
<td><a href="<%= Codes.CLIENT_URL %>?code=<%= Codes.UPDATE_PUSH %>&id=<%= pi.getId() %>">Update</a>
 <a href="<%= Codes.CLIENT_URL %>?code=<%= Codes.DEL_PUSH %>&id=<%= pi.getId() %>" onclick="return confirm('Delete <%= pi.getName() %>?')">Delete</a></td></tr>
<% } %>
</table>
<p><a href="<%= Codes.CLIENT_URL %>?code=<%= Codes.ADD_PUSH %>">Add a push initiator</a></p>
</body>
</html>
