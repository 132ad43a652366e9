<%@ include file="/WEB-INF/mobile.jspf" %><%@ include file="/WEB-INF/mobileCustomer.jspf" %><%
if (mci != null) pageContext.setAttribute("mnotes", new NoteManager().listCustomerNotes(String.valueOf(mc.get("id")), navUser.companyId));
%>
<h1><c:out value="${mc.name}"/></h1>
<c:if test="${requestScope.id < 0}"><p>已经存在同名的客户。</p></c:if>
<c:if test="${mc.parentId > 0}"><p>公司：<a href="${ctx}/m/customer?id=${mc.parentId}"><c:out value="${mc.parentName}"/></a></p></c:if>
<c:forEach var="e" items="${mext}"><p>${e.type == 1 ? '电话' : '邮箱'}（<c:out value="${e.info2}"/>）：<c:out value="${e.info1}"/></p></c:forEach>
<p><a href="${ctx}/m/customer/edit?id=${mc.id}">修改</a>
<a href="<c:url value="/m/note/new"><c:param name="customerId" value="${mc.id}"/><c:param name="parentCustomerId" value="${mc.parentId}"/><c:param name="customerName" value="${mc.name}"/><c:param name="customerType" value="${mc.type}"/></c:url>">写跟进记录</a>
<a href="<c:url value="/m/task/new"><c:param name="referenceId" value="${mc.id}"/><c:param name="referenceType" value="${mc.type == 1 ? 2 : 1}"/><c:param name="referenceTitle" value="${mc.name}"/></c:url>">新建任务</a>
<c:if test="${mc.type == 0}"><a href="${ctx}/m/customer/new?customerType=1&amp;parentCustomerId=${mc.id}">新建联系人</a></c:if></p>
<h2>跟进记录</h2>
<ul><c:forEach var="n" items="${mnotes}"><li><a href="${ctx}/m/note?id=${n.NoteId}"><c:out value="${n.NoteDate}"/></a> <c:out value="${n.Remark}"/></li></c:forEach></ul>
</body></html>
