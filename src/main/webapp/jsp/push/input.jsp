<%-- Push Initiators tab: every link and form of the tab comes here; the management servlet runs the plug-in on the "pushRequest" bean --%>
<jsp:forward page="/mgmt/pushRequest"/>
