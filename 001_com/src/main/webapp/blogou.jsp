<%@ include file="/WEB-INF/nav.jspf" %>
<h1>欢迎从合作网站登录</h1>
<p><a href="${pageContext.request.contextPath}/home">进入首页</a></p>
</body></html>
