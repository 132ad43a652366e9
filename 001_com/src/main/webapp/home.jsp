<%@ include file="/WEB-INF/nav.jspf" %>
<h1>首页</h1>
<p>今天的任务：${todayTaskNum}</p>
<p>明天的任务：${tomorrowTaskNum}</p>
<p>本周的任务：${thisweeTaskNum}</p>
<p>下周的任务：${nextweekTaskNum}</p>
<p>进行中的商机：${pendingDealNum}</p>
<p>昨天联系的客户：${yesterdayContactNum}</p>
<p>本周联系的客户：${thisweekContactNum}</p>
<p>昨天新建的客户：${yesterdayCreateNum}</p>
<p>本周新建的客户：${thisweekCreateNum}</p>
</body></html>
