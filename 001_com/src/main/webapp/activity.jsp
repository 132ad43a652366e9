<%@ include file="/WEB-INF/nav.jspf" %>
<h1>动态</h1>
<p><button onclick="page(-1)">上一页</button> <span id="pageNo"></span> <button onclick="page(1)">下一页</button></p>
<table id="notes" border="1"></table>
<script>
var offset = 0, totalPages = 0;
function load() {
  post('${pageContext.request.contextPath}/activity/list', {Offset: offset}).then(function (j) {
    totalPages = j.totalPages;
    document.getElementById('pageNo').textContent = (offset / 10 + 1) + '/' + totalPages;
    table('notes', j.notes);
  });
}
function page(d) { var o = offset + d * 10; if (o >= 0 && o / 10 < totalPages) { offset = o; load(); } }
load();
</script>
</body></html>
