<%@ include file="/WEB-INF/mobile.jspf" %>
<h1>新建${customerType == '1' ? '联系人' : '公司'}</h1>
<form method="post" action="${ctx}/m/customer/create">
<input type="hidden" name="customerType" value="${customerType}"><input type="hidden" name="parentCustomerId" value="${parentCustomerId}">
<%@ include file="/WEB-INF/mobileCustomerForm.jspf" %>
<p><button>保存</button></p>
</form>
</body></html>
