<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" isELIgnored="false" %>
<!DOCTYPE html>
<html>
<head><title>Device</title></head>
<body>
<form action="${pageContext.request.contextPath}/admsDevice_edit.action" method="post">
	<input type="hidden" name="admsDevice.id" value="${tempAdmsDevice.id}" />
	<input type="hidden" name="admsDevice.commType" value="${tempAdmsDevice.commType}" />
	<input type="hidden" name="admsDevice.enabled" value="${tempAdmsDevice.enabled}" />
	<input type="hidden" name="admsDevice.module" value="${tempAdmsDevice.module}" />
	<input type="hidden" name="admsDevice.gateway" value="${tempAdmsDevice.gateway}" />
	<input type="hidden" name="admsDevice.subnetMask" value="${tempAdmsDevice.subnetMask}" />
	<input type="hidden" name="admsDevice.comPort" value="${tempAdmsDevice.comPort}" />
	<input type="hidden" name="admsDevice.baudrate" value="${tempAdmsDevice.baudrate}" />
	<input type="hidden" name="admsDevice.comAddress" value="${tempAdmsDevice.comAddress}" />
	<%-- the parent device's id only for a child device: an empty id would give a top-level device an empty parent --%>
	<% if (request.getAttribute("tempAdmsDevice") != null && ((com.zk.adms.entity.AdmsDevice) request.getAttribute("tempAdmsDevice")).getParentDevice() != null) { %>
	<input type="hidden" name="admsDevice.parentDevice.id" value="${tempAdmsDevice.parentDevice.id}" />
	<% } %>
	<%-- createTime in the request locale's short date, medium time form, the form Struts converts back to a Timestamp --%>
	<input type="hidden" name="admsDevice.createTime" value="<%= request.getAttribute("tempAdmsDevice") == null || ((com.zk.adms.entity.AdmsDevice) request.getAttribute("tempAdmsDevice")).getCreateTime() == null ? ""
		: java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM, request.getLocale()).format(((com.zk.adms.entity.AdmsDevice) request.getAttribute("tempAdmsDevice")).getCreateTime()) %>" />
	<p>SN <input name="admsDevice.sn" value="${tempAdmsDevice.sn}" readonly /></p>
	<p>Alias <input name="admsDevice.alias" value="${tempAdmsDevice.alias}" /></p>
	<p>Device name <input name="admsDevice.deviceName" value="${tempAdmsDevice.deviceName}" /></p>
	<p>IP address <input name="admsDevice.ipAddress" value="${tempAdmsDevice.ipAddress}" /></p>
	<p>Port <input name="admsDevice.ipPort" value="${tempAdmsDevice.ipPort}" /></p>
	<p>Password <input name="admsDevice.commPwd" value="${tempAdmsDevice.commPwd}" /></p>
	<p>Firmware <input name="admsDevice.fwVersion" value="${tempAdmsDevice.fwVersion}" /></p>
	<p>ErrorDelay <input name="ErrorDelay" value="${ErrorDelay}" /></p>
	<p>RequestDelay <input name="RequestDelay" value="${RequestDelay}" /></p>
	<p>TransInterval <input name="TransInterval" value="${TransInterval}" /></p>
	<p>Realtime <input name="Realtime" value="${Realtime}" /></p>
	<p>TimeoutSec <input name="TimeoutSec" value="${TimeoutSec}" /></p>
	<input type="submit" value="Save" />
</form>
</body>
</html>
