<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<h1>标签</h1>
<c:set var="listRows" value="${tagChoices}"/><c:set var="idKey" value="TagId"/><c:set var="nameKey" value="TagName"/>
<c:set var="listUrl" value="${pageContext.request.contextPath}/tag"/><c:set var="noSort" value="${true}"/>
<c:set var="addParam" value="TagName"/><c:set var="updateParam" value="tagName"/>
<%@ include file="/WEB-INF/sortedList.jspf" %>
</body></html>
