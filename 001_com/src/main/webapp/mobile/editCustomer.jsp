<%@ include file="/WEB-INF/mobile.jspf" %><%@ include file="/WEB-INF/mobileCustomer.jspf" %>
<h1>修改客户</h1>
<form method="post" action="${ctx}/m/customer/update">
<input type="hidden" name="customerId" value="${mc.id}">
<%@ include file="/WEB-INF/mobileCustomerForm.jspf" %>
<p><button>保存</button></p>
</form>
</body></html>
