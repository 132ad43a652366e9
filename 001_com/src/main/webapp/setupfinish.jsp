<%@ include file="/WEB-INF/nav.jspf" %>
<h1>安装完成</h1>
<p><a href="${pageContext.request.contextPath}/signin">登录</a></p>
</body></html>
