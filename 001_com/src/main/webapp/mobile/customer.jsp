<%@ include file="/WEB-INF/mobile.jspf" %>
<h1>新建客户</h1>
<ul><li><a href="${ctx}/m/customer/new?customerType=0">新建公司</a></li><li><a href="${ctx}/m/customer/new?customerType=1">新建联系人</a></li></ul>
</body></html>
