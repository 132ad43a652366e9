<%@ include file="/WEB-INF/nav.jspf" %>
<h1>授权</h1>
<p>查看和更新本系统的授权用户数。 <a href="${pageContext.request.contextPath}/license/step1">下一步</a></p>
</body></html>
