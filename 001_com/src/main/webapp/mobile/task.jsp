<%@ include file="/WEB-INF/mobile.jspf" %><%@ page import="com.evberel.db.TaskManager" %><%
pageContext.setAttribute("tasks", new TaskManager().getMyTasks(navUser.userId));
%>
<h1>我的任务</h1>
<ul><c:forEach var="t" items="${tasks}"><li><a href="${ctx}/m/task?id=${t.TaskId}"><c:out value="${t.TaskTitle}"/></a> <c:out value="${t.DueDate}"/></li></c:forEach></ul>
</body></html>
