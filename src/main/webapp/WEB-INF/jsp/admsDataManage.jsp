<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" isELIgnored="false" %>
<!DOCTYPE html>
<html>
<head><title>Redis</title></head>
<body>
<form action="${pageContext.request.contextPath}/admsDataManage_redisCmd.action" method="post">
	<p>Command <input name="redisCmd" /> <input type="submit" value="Run" /></p>
</form>
<form action="${pageContext.request.contextPath}/admsDataManage_getRedisByKey.action" method="post">
	<p>Key <input name="key" /> <input type="submit" value="Get" /></p>
</form>
<form action="${pageContext.request.contextPath}/admsDataManage_getRedisCommonCmd.action" method="post">
	<p>SN <input name="sn" /> <input type="submit" value="Commands" /></p>
</form>
</body>
</html>
