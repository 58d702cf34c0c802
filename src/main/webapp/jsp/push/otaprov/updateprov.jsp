<%-- OTA Provisioning tab: the update form of one terminal series (a ProvBean); posts back to the tab --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.ppg.mgmt.servlet.otaprov.*" %>
<% ProvBean p = (ProvBean) request.getAttribute("bean"); %>
<html>
<head><title><%= Codes.LABEL %></title></head>
<body>
<h2><%= Codes.LABEL %>: update <%= p.getDesc() %></h2>
<form method="post" action="<%= Codes.CLIENT_URL %>">
<input type="hidden" name="code" value="<%= Codes.PUSH_FORM %>">
<input type="hidden" name="key" value="<%= p.getKey() %>">
<table>
<tr><td>User agents</td><td><input name="userAgents" size="60" value="<%= p.getUserAgents() %>"> (separated by |)</td></tr>
<tr><td>PPG URL</td><td><input name="ppgUrl" size="60" value="<%= p.getPpgUrl() %>"></td></tr>
<tr><td>Clid file</td><td><input name="ppgClids" size="60" value="<%= p.getPpgClids() %>"></td></tr>
<tr><td>Notification URL</td><td><input name="ppgNotifUrl" size="60" value="<%= p.getPpgNotifUrl() %>"></td></tr>
<tr><td>Content type</td><td><input name="contentType" size="60" value="<%= p.getContentType() %>"> (default <%= p.getContentTypeDefault() %>)</td></tr>
<tr><td>WSP encoding</td><td><input name="wspEncoding" value="<%= p.getWspEncoding() %>"></td></tr>
<tr><td>Provisioning document</td><td><textarea name="xml" rows="16" cols="90"><%= p.getXml().replace("&", "&amp;").replace("<", "&lt;") %></textarea></td></tr>
</table>
<input type="image" name="update" src="/webadmin/jsp/root/update.jpg" alt="update">
<input type="image" name="cancel" src="/webadmin/jsp/root/cancel.jpg" alt="cancel">
</form>
</body>
</html>
