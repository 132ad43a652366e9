<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<h1>修改商机</h1>
<form method="post" action="${pageContext.request.contextPath}/deals/${dealInfo.DealId}/update">
<%@ include file="/WEB-INF/dealForm.jspf" %>
<p><button>保存</button></p>
</form>
</body></html>
