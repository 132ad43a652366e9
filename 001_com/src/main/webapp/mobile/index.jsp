<%@ include file="/WEB-INF/mobile.jspf" %>
<h1>手机版</h1>
<ul><li><a href="${ctx}/m/customers">我的客户</a></li><li><a href="${ctx}/m/tasks">我的任务</a></li><li><a href="${ctx}/m/customer">新建客户</a></li></ul>
</body></html>
