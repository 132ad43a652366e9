<%@ include file="/WEB-INF/nav.jspf" %>
<h1>删除客户</h1>
<p>确定删除 <c:out value="${name}"/> 吗？</p>
<form method="post" action="${pageContext.request.contextPath}/${isPerson == '1' ? 'people' : 'company'}/${id}/delete"><button>删除</button></form>
</body></html>
