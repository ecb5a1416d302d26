<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" isELIgnored="false" %>
<!DOCTYPE html>
<html>
<head><title>Server parameters</title></head>
<body>
<form action="${pageContext.request.contextPath}/admsParamSet_setParam.action" method="post">
	<p>Pull threads <input name="maxThread" value="${maxThread}" /></p>
	<p>Realtime monitor <input name="realTimeForever" value="${realTimeForever}" /></p>
	<p>Reconnect seconds <input name="reconectTime" value="${reconectTime}" /></p>
	<p>Peer servers <input name="admsServerUrl" value="${admsServerUrl}" /></p>
	<p>Master server <input name="masterServer" value="${masterServer}" /></p>
	<p>Time sync day <input name="timeDay" value="${downNewDay}" /></p>
	<p>Time sync hour <input name="timeHour" value="${downNewHours}" /></p>
	<input type="submit" value="Save" />
</form>
</body>
</html>
