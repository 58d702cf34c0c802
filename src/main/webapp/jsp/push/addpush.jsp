<%-- Push Initiators tab: the add or update form of one initiator (a Request); posts back to the tab --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.ppg.mgmt.servlet.*" %>
<% Request pi = (Request) request.getAttribute("bean"); boolean update = "update".equals(pi.getButtonName()); %>
<html>
<head><title><%= Codes.LABEL %></title></head>
<body>
<h2><%= Codes.LABEL %>: <%= update ? "update " + pi.getName() : "add" %></h2>
<form method="post" action="<%= Codes.CLIENT_URL %>">
<input type="hidden" name="code" value="<%= Codes.PUSH_FORM %>">
<input type="hidden" name="id" value="<%= pi.getId() %>">
<input type="hidden" name="perfId" value="<%= pi.getPerfId() %>">
<input type="hidden" name="createTime" value="<%= pi.getCreateTime() %>">
<table>
<tr><td>Name</td><td><input name="name" value="<%= pi.getName() %>" <%= update ? "readonly" : "" %>></td></tr>
<tr><td>Address</td><td><input name="address" value="<%= pi.getAddress() %>"></td></tr>
<tr><td>Account</td><td><input name="account" value="<%= pi.getAccount() %>"></td></tr>
<tr><td>Password</td><td><input name="password" type="password" value="<%= pi.getPassword() %>"></td></tr>
<tr><td>Maximum throughput</td><td><input name="limit" value="<%= pi.getLimit() %>"> (0: no limit)</td></tr>
<tr><td>Access</td><td><input type="radio" name="authenticated" value="false" <%= pi.getAuthenticatedFalse() %>>HTTP
 <input type="radio" name="authenticated" value="true" <%= pi.getAuthenticatedTrue() %>>HTTPS</td></tr>
<tr><td>Enabled</td><td><input type="radio" name="enabled" value="true" <%= pi.getEnabledTrue() %>>yes
 <input type="radio" name="enabled" value="false" <%= pi.getEnabledFalse() %>>no</td></tr>
<tr><td>Several receivers</td><td><input type="radio" name="multiReceiverAllowed" value="true" <%= pi.getIsMultiReceiverAllowedYes() %>>yes
 <input type="radio" name="multiReceiverAllowed" value="false" <%= pi.getIsMultiReceiverAllowedNo() %>>no</td></tr>
<tr><td>Maximum receivers</td><td><input name="maxReceiver" value="<%= pi.getMaxReceiver() %>"></td></tr>
<tr><td>Volume limit</td><td><input name="volumeLimit" value="<%= pi.getVolumeLimit() %>"></td></tr>
<tr><td>Maximum priority</td><td><input type="radio" name="maxPriority" value="0" <%= pi.getMaxPriorityHigh() %>>high
 <input type="radio" name="maxPriority" value="1" <%= pi.getMaxPriorityMedium() %>>medium
 <input type="radio" name="maxPriority" value="2" <%= pi.getMaxPriorityLow() %>>low</td></tr>
<tr><td>Forwarded</td><td><input type="radio" name="forwardedRequired" value="true" <%= pi.getIsForwardedRequiredYes() %>>yes
 <input type="radio" name="forwardedRequired" value="false" <%= pi.getIsForwardedRequiredNo() %>>no
 gateway <input name="forwardedGateway" value="<%= pi.getForwardedGateway() %>"></td></tr>
<tr><td>Is a gateway</td><td><input type="radio" name="gateway" value="true" <%= pi.getIsGatewayYes() %>>yes
 <input type="radio" name="gateway" value="false" <%= pi.getIsGatewayNo() %>>no</td></tr>
</table>
<input type="image" name="<%= pi.getButtonName() %>" src="<%= pi.getButtonImage() %>" alt="<%= pi.getButtonName() %>">
<input type="image" name="cancel" src="/webadmin/jsp/root/cancel.jpg" alt="cancel">
</form>
</body>
</html>
