<%@ include file="/WEB-INF/nav.jspf" %>
<h1>已经安装</h1>
<p>系统已经安装，<a href="${pageContext.request.contextPath}/signin">登录</a>。</p>
</body></html>
