<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<h1>修改公司</h1>
<form method="post" action="${pageContext.request.contextPath}/company/${customer.id}/update" onsubmit="joinDeleted(this)">
<p>公司名称 <input name="companyName" value="<c:out value="${customer.name}"/>"> 客户分类 <select name="categoryId"><option value="0"></option><c:forEach var="c" items="${categoryList}"><option value="${c.CategoryId}" <c:if test="${c.CategoryId == customer.categoryId}">selected</c:if>><c:out value="${c.CategoryName}"/></option></c:forEach></select></p>
<p>简介 <textarea name="background"><c:out value="${customer.note}"/></textarea></p>
<%@ include file="/WEB-INF/customerForm.jspf" %>
<p><button>保存</button></p>
</form>
</body></html>
