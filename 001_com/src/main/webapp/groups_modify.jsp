<%@ include file="/WEB-INF/nav.jspf" %>
<h1>修改分组</h1>
<form method="post" action="${pageContext.request.contextPath}/groups/${groupId}/update"><p>名称 <input name="groupName" value="<c:out value="${groupName}"/>"> <button>保存</button></p></form>
</body></html>
