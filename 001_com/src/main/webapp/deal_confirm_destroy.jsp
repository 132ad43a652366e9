<%@ include file="/WEB-INF/nav.jspf" %>
<h1>删除商机</h1>
<p>确定删除 <c:out value="${name}"/> 吗？</p>
<form method="post" action="${pageContext.request.contextPath}/deals/${id}/delete"><button>删除</button></form>
</body></html>
