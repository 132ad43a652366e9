<%@ include file="/WEB-INF/nav.jspf" %>
<h1>新建分组</h1>
<form method="post" action="${pageContext.request.contextPath}/groups/add"><p>名称 <input name="groupName"> <button>保存</button></p></form>
</body></html>
