<%-- OTA Provisioning tab: the terminal series of table 36 (a ProvMngrBean), each with its update, send, stop and reset links --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.ppg.mgmt.servlet.otaprov.*" %>
<% ProvMngrBean mngr = (ProvMngrBean) request.getAttribute("bean"); %>
<html>
<head><title><%= Codes.LABEL %></title></head>
<body>
<h2><%= Codes.LABEL %></h2>
<p>MSISDN prefix: <%= ProvMngrBean.getMsisdnPrefix() %></p>
<table border="1" cellpadding="4">
<tr><th>Series</th><th>Description</th><th>User agents</th><th>PPG URL</th><th>Clid file</th><th>Sending</th><th></th></tr>
<% for (String key : ProvMngrBean.getProvisioningKeys()) {
     ProvBean p = ProvMngrBean.findProvisioning(key);
     String link = Codes.CLIENT_URL + "?key=" + java.net.URLEncoder.encode(key, "UTF-8") + "&code="; %>
<tr><td><%= key %></td><td><%= p.getDesc() %></td><td><%= p.getUserAgents() %></td><td><%= p.getPpgUrl() %></td>
<td><%= p.getPpgClids() %></td><td><%= mngr.isProvisioning(key) ? "yes" : "no" %></td>
<td><a href="<%= link + Codes.UPDATE_PROV %>">Update</a> <a href="<%= link + Codes.SEND_PROV %>">Send</a>
 <a href="<%= link + Codes.STOP_PROV %>">Stop</a>
 <a href="<%= link + Codes.RESET_PROV %>" onclick="return confirm('Reset <%= p.getDesc() %>?')">Reset</a></td></tr>
<% } %>
</table>
</body>
</html>
