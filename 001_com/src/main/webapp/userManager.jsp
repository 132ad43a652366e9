<%@ include file="/WEB-INF/nav.jspf" %><%@ include file="/WEB-INF/customer.jspf" %><%
List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
for (User u : (List<User>) request.getAttribute("users")) {
	Map<String, Object> m = new HashMap<String, Object>();
	m.put("userId", u.userId); m.put("name", u.name); m.put("email", u.email); m.put("isAdmin", u.isAdmin);
	m.put("canExport", u.canExport); m.put("canDelete", u.canDelete); m.put("group", company.getGroupName(u)); m.put("isGroupAdmin", u.isGroupAdmin);
	rows.add(m);
}
pageContext.setAttribute("rows", rows);
pageContext.setAttribute("groupList", company.groups);
%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h1>用户</h1>
<p><a href="${ctx}/users/new?groupId=${groupId}">新建用户</a> 分组：<a href="${ctx}/users">全部</a>
<c:forEach var="g" items="${groupList}"><a href="${ctx}/users?groupId=${g.GroupId}"><c:out value="${g.GroupName}"/></a> </c:forEach></p>
<table border="1"><tr><th>帐号</th><th>姓名</th><th>邮箱</th><th>分组</th><th>管理员</th><th>导出</th><th>删除</th><th></th></tr>
<c:forEach var="u" items="${rows}"><tr><td>${u.userId}</td><td><c:out value="${u.name}"/></td><td><c:out value="${u.email}"/></td>
<td><c:out value="${u.group}"/><c:if test="${u.isGroupAdmin}">（组长）</c:if></td>
<td><input type="checkbox" <c:if test="${u.isAdmin}">checked</c:if> onchange="setUser('${u.userId}', {isAdmin: this.checked ? 1 : 0})"></td>
<td><input type="checkbox" class="export" <c:if test="${u.canExport}">checked</c:if> onchange="setFlag(this)"></td>
<td><input type="checkbox" class="delete" <c:if test="${u.canDelete}">checked</c:if> onchange="setFlag(this)"></td>
<td data-user="${u.userId}"><a href="${ctx}/users/${u.userId}/modifyGroup?groupId=${groupId}">改分组</a> <a href="${ctx}/users/${u.userId}/resetpassword?groupId=${groupId}">重设密码</a>
<button onclick="setUser('${u.userId}', null, 'delete')">删除</button></td></tr></c:forEach></table>
<form onsubmit="post('${ctx}/users/changeMaxCompanyNum', new FormData(this)).then(done); return false;">
<p>用户 <input name="userIds" placeholder="帐号;帐号"> 最多公司数 <input name="maxCompanyNum" size="4"> <button>修改</button></p></form>
<form onsubmit="post('${ctx}/users/changeUserOwner', new FormData(this)).then(done); return false;">
<p>把 <select name="oldOwner"><c:forEach var="u" items="${rows}"><option value="${u.userId}"><c:out value="${u.name}"/></option></c:forEach></select> 的客户交给
<select name="newOwner"><c:forEach var="u" items="${rows}"><option value="${u.userId}"><c:out value="${u.name}"/></option></c:forEach></select> <button>移交</button></p></form>
<p id="msg"></p>
<script>
function done(j) { document.getElementById('msg').textContent = j.error == '0' ? '完成' : '失败'; }
function setUser(id, data, op) { post('${ctx}/users/' + id + '/' + (op || 'update'), data || {}).then(function (j) { done(j); if (op) location.reload(); }); }
function setFlag(box) {
  var tr = box.closest('tr');
  setUser(tr.lastElementChild.dataset.user, {operationFlag: (tr.querySelector('.export').checked ? 1 : 0) + ',' + (tr.querySelector('.delete').checked ? 1 : 0)});
}
</script>
</body></html>
