<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1><c:out value="${customer.name}"/> <c:out value="${customer.title}"/></h1>
<c:if test="${param.merge == '1'}"><p>已将 <c:out value="${param.oldName}"/> 合并到此联系人。</p></c:if>
<p>公司：<c:if test="${customer.parentId > 0}"><a href="${ctx}/company/${customer.parentId}"><c:out value="${customer.parentName}"/></a></c:if></p>
<p><a href="${ctx}/people/${customer.id}/edit">修改</a> <a href="${ctx}/people/${customer.id}/confirm_destroy">删除</a></p>
<%@ include file="/WEB-INF/customerView.jspf" %>
<c:set var="noteSubjectId" value="${customer.id}"/><c:set var="noteSubjectName" value="${customer.name}"/>
<c:set var="noteSubjectType" value="1"/><c:set var="noteParentId" value="${customer.parentId}"/><c:set var="noteSubjectIds" value="${customer.id}"/>
<c:set var="noteDealId" value="0"/>
<%@ include file="/WEB-INF/notes.jspf" %>
<%@ include file="/WEB-INF/importantDates.jspf" %>
<%@ include file="/WEB-INF/recentlyViewed.jspf" %>
</body></html>
