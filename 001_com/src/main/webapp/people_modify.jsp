<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<h1>修改联系人</h1>
<form method="post" action="${pageContext.request.contextPath}/people/${customer.id}/update" onsubmit="joinDeleted(this)">
<p>姓名 <input name="peopleName" value="<c:out value="${customer.name}"/>"> 职位 <input name="peopleTitle" value="<c:out value="${customer.title}"/>">
公司 <input name="companyName" value="<c:out value="${customer.parentName}"/>"><input type="hidden" name="oldCompanyId" value="${customer.parentId}"></p>
<p>简介 <textarea name="background"><c:out value="${customer.note}"/></textarea></p>
<%@ include file="/WEB-INF/customerForm.jspf" %>
<p><button>保存</button></p>
</form>
</body></html>
