<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1><c:out value="${customer.name}"/></h1>
<c:if test="${duplicate == '1'}"><p>已经存在同名的公司。</p></c:if>
<c:if test="${merge == '1'}"><p>已将 <c:out value="${oldName}"/> 合并到此公司。</p></c:if>
<p><a href="${ctx}/company/${customer.id}/edit">修改</a> <a href="${ctx}/company/${customer.id}/duplicates">合并重复</a>
<a href="${ctx}/company/${customer.id}/confirm_destroy">删除</a> <a href="${ctx}/company/${customer.id}/people/new">新建联系人</a>
<a href="${ctx}/company/${customer.id}/deals/new">新建商机</a></p>
<%@ include file="/WEB-INF/customerView.jspf" %>
<h2>联系人</h2>
<ul><c:forEach var="p" items="${peoples}"><li><a href="${ctx}/people/${p.CustomerId}"><c:out value="${p.Name}"/></a> <c:out value="${p.Title}"/></li></c:forEach></ul>
<c:set var="noteSubjectId" value="${customer.id}"/><c:set var="noteSubjectName" value="${customer.name}"/>
<c:set var="noteSubjectType" value="0"/><c:set var="noteParentId" value="0"/><c:set var="noteSubjectIds" value="${customer.id}"/>
<c:set var="noteDealId" value="0"/>
<%@ include file="/WEB-INF/notes.jspf" %>
<%@ include file="/WEB-INF/importantDates.jspf" %>
<%@ include file="/WEB-INF/archives.jspf" %>
<%@ include file="/WEB-INF/recentlyViewed.jspf" %>
</body></html>
