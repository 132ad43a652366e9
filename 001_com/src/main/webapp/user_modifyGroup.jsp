<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<% pageContext.setAttribute("groupList", company.groups); %>
<h1>修改分组：${userId}</h1>
<form method="post" action="${pageContext.request.contextPath}/users/${userId}/update">
<input type="hidden" name="updateType" value="group"><input type="hidden" name="groupId" value="${groupId}">
<p>分组 <select name="identity_group"><option value="0"></option><c:forEach var="g" items="${groupList}"><option value="${g.GroupId}"><c:out value="${g.GroupName}"/></option></c:forEach></select>
<label><input type="checkbox" name="identity_isGroupAdmin" value="1">组长</label> <button>保存</button></p>
</form>
</body></html>
