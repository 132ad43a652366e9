<%@ include file="/WEB-INF/nav.jspf" %>
<h1>客户分类</h1>
<c:set var="listRows" value="${customercategory}"/><c:set var="idKey" value="CategoryId"/><c:set var="nameKey" value="CategoryName"/>
<c:set var="listUrl" value="${pageContext.request.contextPath}/customercategory"/><c:set var="withColor" value="${true}"/>
<c:set var="addParam" value="categoryName"/><c:set var="updateParam" value="categoryName"/>
<c:set var="addExtraName" value="categoryType"/><c:set var="addExtra" value="${empty param.categoryType ? 1 : param.categoryType}"/>
<%@ include file="/WEB-INF/sortedList.jspf" %>
</body></html>
