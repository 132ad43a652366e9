<%@ include file="/WEB-INF/nav.jspf" %>
<h1>撤销导入</h1>
<p>确定删除这次导入的所有客户吗？</p>
<form method="post" action="${pageContext.request.contextPath}/customerimports/${importId}/delete"><button>删除</button></form>
</body></html>
