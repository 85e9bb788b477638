<%-- The login page: user name, password and organization; after a failed login the reason. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<p id="error">${param.error == null ? "" : fn:escapeXml(sessionScope.SPRING_SECURITY_LAST_EXCEPTION.message)}</p>
<form method="post" action="${pageContext.request.contextPath}/j_spring_security_check">
    <p>User: <input type="text" name="j_username"/></p>
    <p>Password: <input type="password" name="j_password"/></p>
    <p>Organization: <input type="text" name="orgId" value="${fn:escapeXml(param.orgId)}"/></p>
    <p><input type="submit" value="Login"/></p>
</form>
<p>Single organization: ${sessionScope.singleOrganization}</p>
</body>
</html>
