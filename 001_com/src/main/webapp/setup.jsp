<%@ include file="/WEB-INF/nav.jspf" %>
<h1>安装</h1>
<p><a href="${pageContext.request.contextPath}/setup/step1">开始安装</a></p>
</body></html>
