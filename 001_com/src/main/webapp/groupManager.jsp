<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<% pageContext.setAttribute("groupList", company.groups); %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>分组</h1>
<p><a href="${ctx}/groups/new">新建分组</a></p>
<ul><c:forEach var="g" items="${groupList}"><li><a href="${ctx}/users?groupId=${g.GroupId}"><c:out value="${g.GroupName}"/></a>
<a href="${ctx}/groups/${g.GroupId}/edit">修改</a> <a href="${ctx}/groups/${g.GroupId}/delete">删除</a></li></c:forEach></ul>
</body></html>
