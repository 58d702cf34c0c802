<%-- OTA Provisioning tab: every link and form of the tab comes here; the management servlet runs the plug-in on the "otaProv" bean --%>
<jsp:forward page="/mgmt/otaProv"/>
