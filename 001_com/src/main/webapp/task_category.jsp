<%@ include file="/WEB-INF/nav.jspf" %>
<h1>任务分类</h1>
<c:set var="listRows" value="${taskCategory}"/><c:set var="idKey" value="TaskCategoryId"/><c:set var="nameKey" value="TaskCategoryName"/>
<c:set var="listUrl" value="${pageContext.request.contextPath}/taskcategory"/><c:set var="withColor" value="${true}"/>
<c:set var="addParam" value="categoryName"/><c:set var="updateParam" value="categoryName"/>
<%@ include file="/WEB-INF/sortedList.jspf" %>
</body></html>
