<%@ include file="/WEB-INF/nav.jspf" %>
<h1>商机分类</h1>
<c:set var="listRows" value="${dealCategory}"/><c:set var="idKey" value="DealCategoryId"/><c:set var="nameKey" value="DealCategoryName"/>
<c:set var="listUrl" value="${pageContext.request.contextPath}/dealcategory"/><c:set var="withColor" value="${true}"/>
<c:set var="addParam" value="categoryName"/><c:set var="updateParam" value="categoryName"/>
<%@ include file="/WEB-INF/sortedList.jspf" %>
</body></html>
