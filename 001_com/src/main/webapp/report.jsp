<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<h1>报表</h1>
<form id="range" onsubmit="show(); return false;">
<p>从 <input name="startDate" placeholder="yyyy-MM-dd"> 到 <input name="endDate" placeholder="yyyy-MM-dd">
员工 <select name="userId"><option value="">全部</option><c:forEach var="u" items="${userList}"><option value="${u.userId}"><c:out value="${u.name}"/></option></c:forEach></select>
类型（3 本周，5 本月，99 日期范围） <input name="type" size="2" value="99"> <button>查看</button></p>
</form>
<h2>商机</h2><pre id="deal"></pre>
<h2>任务</h2><pre id="task"></pre>
<c:forEach var="chart" items="deal2,customer,customer2,customerTotalNum,nextContactcustomerTotalNum"><h2>${chart}</h2><pre id="${chart}"></pre></c:forEach>
<script>
var ctx = '${pageContext.request.contextPath}';
function show() {
  var f = new URLSearchParams(new FormData(document.getElementById('range')));
  ['deal', 'task'].forEach(function (c) {
    post(ctx + '/report/chart/' + c, f).then(function (j) { document.getElementById(c).textContent = JSON.stringify(j); });
  });
  ['deal2', 'customer', 'customer2', 'customerTotalNum', 'nextContactcustomerTotalNum'].forEach(function (c) {
    fetch(ctx + '/report/chart/' + c, {method: 'POST', body: f, credentials: 'same-origin'}).then(function (r) { return r.text(); })
      .then(function (x) { document.getElementById(c).textContent = x; });
  });
}
show();
</script>
</body></html>
