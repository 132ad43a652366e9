<%@ include file="/WEB-INF/nav.jspf" %>
<h1>自定义字段</h1>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form onsubmit="post('${ctx}/customerfield?operation=new', new FormData(this)).then(done); return false;">
<p>名称 <input name="field"> 用于 <select name="fieldType"><option value="0">公司和联系人</option><option value="1">公司</option><option value="2">联系人</option></select>
值类型 <select name="valueType"><option value="0">文本</option><option value="1">选项</option><option value="2">日期</option><option value="3">数字</option></select>
选项 <input name="initValue"> <button>添加</button></p>
</form>
<table id="fields" border="1">
<c:forEach var="f" items="${customerfield}">
<tr data-id="${f.CustomerFieldId}"><td><input name="field" value="<c:out value="${f.CustomerFieldName}"/>"></td>
<td><select name="fieldType"><c:forEach var="o" items="0,1,2"><option <c:if test="${o == f.FieldType}">selected</c:if>>${o}</option></c:forEach></select></td>
<td><select name="valueType"><c:forEach var="o" items="0,1,2,3"><option <c:if test="${o == f.ValueType}">selected</c:if>>${o}</option></c:forEach></select></td>
<td><input name="initValue" value="<c:out value="${f.InitValue}"/>"></td>
<td><button onclick="save(this)">保存</button> <button onclick="post('${ctx}/customerfield/${f.CustomerFieldId}/delete', {}).then(done)">删除</button>
<button onclick="move(this, -1)">上移</button> <button onclick="move(this, 1)">下移</button></td></tr>
</c:forEach></table>
<p id="msg"></p>
<script>
function done(j) { if (j.error == '0') location.reload(); else document.getElementById('msg').textContent = j.errorMsg || '失败'; }
function save(b) {
  var tr = b.closest('tr'), d = {};
  tr.querySelectorAll('input,select').forEach(function (e) { d[e.name] = e.value; });
  post('${ctx}/customerfield/' + tr.dataset.id + '/update', d).then(done);
}
function move(b, d) {
  var tr = b.closest('tr'), t = tr.parentNode, o = d < 0 ? tr.previousElementSibling : tr.nextElementSibling;
  if (!o) return;
  if (d < 0) t.insertBefore(tr, o); else t.insertBefore(o, tr);
  post('${ctx}/customerfield?operation=sort', {order: Array.from(t.rows).map(function (r) { return 'k=' + r.dataset.id; }).join('&')}).then(done);
}
</script>
</body></html>
