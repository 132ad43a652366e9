<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>客户</h1>
<p><a href="${ctx}/company/new">新建公司</a> <a href="${ctx}/people/new">新建联系人</a> <a href="${ctx}/customerimports/new">导入</a>
<a href="${ctx}/parties/export" onclick="saveFilters()">导出</a></p>
<form id="filters" onsubmit="offset = 0; load(); return false;">
<p>关键字 <input name="all_0_x"> 名称 <input name="name_0_x"> 职位 <input name="title_0_x"> 背景 <input name="background_0_x">
电话 <input name="phone_0_x"> 邮箱 <input name="email_0_x"> 聊天工具 <input name="im_0_x"> 地址 <input name="address_0_x"> 地区 <input name="area_0_x" placeholder="省_市"></p>
<p>最后联系 <input name="lastContactDate_0_x" placeholder="yyyy-MM-dd~yyyy-MM-dd"> 下次联系 <input name="nextContactDate_0_x" placeholder="yyyy-MM-dd~yyyy-MM-dd" value="<c:out value="${nextDate}"/>">
分配 <input name="assignDate_0_x" placeholder="yyyy-MM-dd~yyyy-MM-dd"> 创建 <input name="createDate_0_x" placeholder="yyyy-MM-dd~yyyy-MM-dd">
<c:forEach var="f" items="${fields}"><c:out value="${f.CustomerFieldName}"/> <input name="customerField${f.CustomerFieldId}_${f.ValueType}_x"> </c:forEach></p>
<p>类型 <select name="CustomerType"><option value="-1">全部</option><option value="0">公司</option><option value="1">联系人</option></select>
可见性 <select name="Visible"><option value="0">全部</option><option value="1">公开</option><option value="4">私有</option><option value="3">分组</option><option value="5">我共享的</option><option value="6">共享给我的</option></select>
所属员工 <select name="PermissionsId"><option value="*">全部</option><c:forEach var="u" items="${userList}"><option value="${u.userId}"><c:out value="${u.name}"/></option></c:forEach></select>
分组 <input name="GroupId" size="3"> 分类 <input name="CategoryIds" size="6"> 标签 <input name="TagIds" size="6" value="${tagId}">
未联系 <select name="NotContactType"><option value="0"></option><option value="2">从未联系</option><option value="3">本周未联系</option><option value="4">两周未联系</option><option value="5">本月未联系</option></select>
每页 <input name="PageSize" size="3" value="10"> <button>查询</button></p>
</form>
<p><button onclick="page(-1)">上一页</button> <span id="pageNo"></span> <button onclick="page(1)">下一页</button></p>
<table id="customers" border="1"></table>
<form id="bulk" onsubmit="return false;">
<p><label><input type="checkbox" name="selectAll" value="1">全部符合条件的客户</label>
<button onclick="bulk('delete', {})">删除</button>
分类 <select name="CategoryId"><c:forEach var="c" items="${categoryList}"><option value="${c.CategoryId}"><c:out value="${c.CategoryName}"/></option></c:forEach></select> <button onclick="bulk('changeCategory', {CategoryId: this.form.CategoryId.value})">改分类</button>
<select name="ChangeVisible"><option value="1">公开</option><option value="4">私有</option></select>
<select name="ChangePermissionsId"><c:forEach var="u" items="${userList}"><option value="${u.userId}"><c:out value="${u.name}"/></option></c:forEach></select>
<button onclick="bulk('changeVisibility', {ChangeVisible: this.form.ChangeVisible.value, ChangePermissionsId: this.form.ChangePermissionsId.value, totalNums: totalNums})">改可见性</button>
下次联系 <input name="nextContactDate" placeholder="yyyy-MM-dd HH:mm"> <button onclick="bulk('changeNextContactDate', {nextContactDate: this.form.nextContactDate.value})">改下次联系</button>
共享给 <select name="ShareIds"><c:forEach var="u" items="${userList}"><option value="${u.userId}"><c:out value="${u.name}"/></option></c:forEach></select>
<button onclick="bulk('addShare', {ShareIds: this.form.ShareIds.value})">共享</button> <button onclick="bulk('removeShare', {})">取消共享</button>
标签 <input name="TagId" size="3"> <button onclick="tag(this.form.TagId.value)">加标签</button>
<span id="msg"></span></p>
</form>
<script>
var ctx = '${ctx}', offset = 0, totalPages = 0, totalNums = 0, rows = [];
function filters() { return new URLSearchParams(new FormData(document.getElementById('filters'))); }
function saveFilters() { document.cookie = 'party_filters=' + encodeURIComponent(filters().toString()) + '; path=/'; }
function load() {
  var f = filters(); f.set('Offset', offset);
  post(ctx + '/parties/search', f).then(function (j) {
    rows = j.customers || []; totalPages = j.totalPages; totalNums = j.totalNums;
    document.getElementById('pageNo').textContent = (offset / f.get('PageSize') + 1) + '/' + totalPages + '（' + totalNums + '）';
    table('customers', rows, function (r) {
      return '<input type="checkbox" class="pick" value="' + r.CustomerId + '" data-type="' + r.Type + '"> <a href="' + ctx + (r.Type == 1 ? '/people/' : '/company/') + r.CustomerId + '">查看</a>';
    });
  });
}
function page(d) { var size = +filters().get('PageSize'), o = offset + d * size; if (o >= 0 && o / size < totalPages) { offset = o; load(); } }
function picked() {
  var p = Array.from(document.querySelectorAll('.pick:checked'));
  return {CustomerIds: p.map(function (c) { return c.value; }).join(','), Types: p.map(function (c) { return c.dataset.type; }).join(',')};
}
function bulk(operation, data) {
  var f = filters(), p = picked();
  Object.keys(data).forEach(function (k) { f.set(k, data[k]); });
  f.set('CustomerIds', p.CustomerIds); f.set('Types', p.Types);
  if (document.getElementById('bulk').selectAll.checked) f.set('selectAll', '1');
  post(ctx + '/parties?operation=' + operation, f).then(function (j) {
    document.getElementById('msg').textContent = j.error == '0' ? '完成' : (j.errorMsg || '失败');
    load();
  });
}
function tag(tagId) {
  var f = filters();
  f.set('TagId', tagId); f.set('Type', '1'); f.set('CustomerIds', picked().CustomerIds);
  if (document.getElementById('bulk').selectAll.checked) f.set('selectAll', '1');
  post(ctx + '/customerTag?operation=new', f).then(function (j) { document.getElementById('msg').textContent = j.error == '0' ? '完成' : '失败'; load(); });
}
load();
</script>
</body></html>
