<%@ include file="/WEB-INF/nav.jspf" %>
<h1>欢迎使用</h1>
<p><a href="${pageContext.request.contextPath}/home">进入首页</a> <a href="${pageContext.request.contextPath}/welcome/hide">以后不再显示</a></p>
</body></html>
