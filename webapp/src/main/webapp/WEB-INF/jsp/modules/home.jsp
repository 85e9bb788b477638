<%-- The page after login: the logged-in user and organization. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Home</title></head>
<body>
<p>Logged in as: <span id="user">${securityContextProvider.contextUsername}</span></p>
<p>Organization: <span id="organization">${securityContextProvider.contextTenantId}</span></p>
<p>Full name: ${user.fullName}</p>
<p><a href="${pageContext.request.contextPath}/logout.html">Logout</a></p>
</body>
</html>
