<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>商机</h1>
<p><a href="${ctx}/deals/new">新建商机</a> <a href="${ctx}/deals/export" onclick="saveFilters()">导出</a></p>
<form id="filters" onsubmit="offset = 0; load(); return false;">
<p>状态 <select name="DealStatus"><option value="0">全部</option><option value="1">进行中</option><option value="2">成功</option><option value="3">失败</option></select>
分类 <select name="CategoryId"><option value="0">全部</option><c:forEach var="c" items="${dealCategoryList}"><option value="${c.DealCategoryId}"><c:out value="${c.DealCategoryName}"/></option></c:forEach></select>
负责人 <select name="ResponsibleUserId"><option value="">全部</option><c:forEach var="u" items="${userList}"><option value="${u.userId}"><c:out value="${u.name}"/></option></c:forEach></select>
创建 <input name="StartDate" placeholder="yyyy-MM-dd" size="10">~<input name="EndDate" placeholder="yyyy-MM-dd" size="10">
成交 <input name="WonStartDate" placeholder="yyyy-MM-dd" size="10">~<input name="WonEndDate" placeholder="yyyy-MM-dd" size="10"> <button>查询</button></p>
</form>
<p id="won"></p>
<p><button onclick="page(-1)">上一页</button> <span id="pageNo"></span> <button onclick="page(1)">下一页</button></p>
<table id="deals" border="1"></table>
<script>
var ctx = '${ctx}', offset = 0, totalPages = 0;
function filters() { return new URLSearchParams(new FormData(document.getElementById('filters'))); }
function saveFilters() { document.cookie = 'deals_filters=' + encodeURIComponent(filters().toString()) + '; path=/'; }
function load() {
  var f = filters(); f.set('Offset', offset);
  post(ctx + '/deals/search', f).then(function (j) {
    totalPages = j.totalPages;
    document.getElementById('pageNo').textContent = (offset / 10 + 1) + '/' + totalPages + '（' + j.totalNums + '）';
    table('deals', j.deals || [], function (d) { return '<a href="' + ctx + '/deals/' + d.DealId + '">查看</a>'; });
  });
  f.set('ShowWonTotalInfo', '1');
  post(ctx + '/deals/search', f).then(function (j) {
    document.getElementById('won').textContent = '成交 ' + j.totalWonNum + ' 个，金额 ' + j.totalMoney + '，提成 ' + j.totalCommission;
  });
}
function page(d) { var o = offset + d * 10; if (o >= 0 && o / 10 < totalPages) { offset = o; load(); } }
load();
</script>
</body></html>
