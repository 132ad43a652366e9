<%@ include file="/WEB-INF/nav.jspf" %>
<h1>搜索跟进记录</h1>
<form onsubmit="offset = 0; search(); return false;"><input id="key"> <button>搜索</button></form>
<p><button onclick="page(-1)">上一页</button> <span id="pageNo"></span> <button onclick="page(1)">下一页</button></p>
<table id="notes" border="1"></table>
<script>
var offset = 0, totalPages = 0;
function search() {
  post('${pageContext.request.contextPath}/searchnote/search', {SearchKey: document.getElementById('key').value, Offset: offset}).then(function (j) {
    totalPages = j.totalPages;
    document.getElementById('pageNo').textContent = (offset / 10 + 1) + '/' + totalPages;
    table('notes', j.notes || []);
  });
}
function page(d) { var o = offset + d * 10; if (o >= 0 && o / 10 < totalPages) { offset = o; search(); } }
</script>
</body></html>
