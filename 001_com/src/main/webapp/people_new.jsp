<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<h1>新建联系人</h1>
<form method="post" action="${pageContext.request.contextPath}/people?operation=new">
<p>姓名 <input name="peopleName"> 职位 <input name="peopleTitle"> 公司 <input name="companyName" value="<c:out value="${requestScope.companyName}"/>"></p>
<p>简介 <textarea name="background"></textarea></p>
<%@ include file="/WEB-INF/customerForm.jspf" %>
<p><button>保存</button></p>
</form>
</body></html>
