<%@ include file="/WEB-INF/mobile.jspf" %>
<h1>我的客户</h1>
<form onsubmit="offset = 0; load(); return false;"><input id="key"> <button>搜索</button></form>
<ul id="list"></ul>
<p><button onclick="page(-1)">上一页</button> <span id="pageNo"></span> <button onclick="page(1)">下一页</button></p>
<script>
var offset = 0, totalPages = 0;
function load() {
  post('${ctx}/m/customer/list', {SearchKey: document.getElementById('key').value, Offset: offset}).then(function (j) {
    totalPages = j.totalPages;
    document.getElementById('pageNo').textContent = (offset / 10 + 1) + '/' + totalPages;
    var ul = document.getElementById('list');
    ul.innerHTML = '';
    (j.notes || []).forEach(function (c) {
      var li = document.createElement('li'), a = document.createElement('a');
      a.href = '${ctx}/m/customer?id=' + c.CustomerId; a.textContent = c.Name;
      li.appendChild(a); ul.appendChild(li);
    });
  });
}
function page(d) { var o = offset + d * 10; if (o >= 0 && o / 10 < totalPages) { offset = o; load(); } }
load();
</script>
</body></html>
