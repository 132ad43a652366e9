<%@ include file="/WEB-INF/nav.jspf" %><%
pageContext.setAttribute("listRows", ((java.util.Map<Integer, com.evberel.bean.CompanyInfo>) application.getAttribute("companys")).get(navUser.companyId).noteDefaultWords);
%>
<h1>跟进记录常用语</h1>
<c:set var="idKey" value="DefaultWordId"/><c:set var="nameKey" value="DefaultWord"/>
<c:set var="listUrl" value="${pageContext.request.contextPath}/noteDefaultWord"/>
<c:set var="addParam" value="defaultword"/><c:set var="updateParam" value="defaultword"/>
<%@ include file="/WEB-INF/sortedList.jspf" %>
</body></html>
